/*
 * Swing window that asks for proxy credentials and reports the result to another thread through a
 * shared ProxyDetector.ProxyAuthState used as a monitor. Pressing Enter in either field or
 * clicking OK stores the credentials in AppConfig and can save them. It then marks the state
 * authorized, wakes waiters and closes. Closing the window without submitting goes through the
 * dispose override, which marks the state canceled and wakes waiters instead.
 */
package com.ixratec.s3manager.ui;

import com.ixratec.s3manager.AppConfig;
import com.ixratec.s3manager.ProxyDetector;

import java.awt.BorderLayout;
import java.awt.EventQueue;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.FileNotFoundException;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

import org.apache.commons.lang.StringUtils;

/**
 * GUI dialog asking for proxy credentials
 *
 */
public class ProxyAuthenticationFrame extends JFrame {

	private final JTextField userField;
	private final JPasswordField passwordField;
	private final JCheckBox rememberCheckBox;

	/**
	 * Shared with the thread waiting for credentials. Its flags are set inside synchronized blocks
	 * just before notifyAll, so a waiter that wakes can tell submission from cancellation.
	 */
	private ProxyDetector.ProxyAuthState synchro;

	public ProxyAuthenticationFrame(final ProxyDetector.ProxyAuthState synchro) {
		this.synchro = synchro;

		setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		setSize(450, 130);
		setResizable(false);
		setLocationRelativeTo(null);

		setTitle(Messages.getString("autoproxy.title"));

		getContentPane().setLayout(new BorderLayout(0, 0));

		final CredentialsListener listener = new CredentialsListener();

		final JPanel inputPanel = new JPanel(new GridLayout(2, 2, 0, 0));
		getContentPane().add(inputPanel, BorderLayout.CENTER);

		final JLabel lblUserName = new JLabel(
				Messages.getString("autoproxy.lbl.username"));
		final JLabel lblPassword = new JLabel(
				Messages.getString("autoproxy.lbl.password"));

		userField = new JTextField(15);
		String userName = AppConfig.getProxyUserName();
		// A blank stored name falls back to the operating-system login name.
		if (StringUtils.isBlank(userName)) {
			userName = System.getProperty("user.name");
		}
		userField.setText(userName);
		// Selects the whole prefilled name so typing replaces it.
		userField.setSelectionStart(0);
		userField.setSelectionEnd(userField.getText().length());

		passwordField = new JPasswordField(15);

		// One listener serves both fields and the OK button, so Enter in either field submits just
		// like OK.
		userField.addActionListener(listener);
		passwordField.addActionListener(listener);

		inputPanel.add(lblUserName);
		inputPanel.add(userField);
		inputPanel.add(lblPassword);
		inputPanel.add(passwordField);

		final JPanel ctrlPanel = new JPanel(new GridLayout(2, 4));
		getContentPane().add(ctrlPanel, BorderLayout.SOUTH);

		rememberCheckBox = new JCheckBox(
				Messages.getString("autoproxy.lbl.remember"));
		rememberCheckBox.setSelected(true);

		final JButton btnOk = new JButton(Messages.getString("autoproxy.btn.ok"));
		btnOk.addActionListener(listener);

		ctrlPanel.add(rememberCheckBox);
		ctrlPanel.add(btnOk);

	}

	private class CredentialsListener implements ActionListener {

		@Override
		public void actionPerformed(ActionEvent e) {

			AppConfig.setProxyUserName(userField.getText());
			AppConfig.setProxyPassword(new String(passwordField.getPassword()));

			// AppConfig gets the credentials either way. The checkbox only decides whether they
			// are written to disk. A failed save is printed and the request still counts as
			// authorized.
			if (rememberCheckBox.isSelected()) {
				try {
					AppConfig.saveConfig();
				} catch (FileNotFoundException e1) {
					e1.printStackTrace();
				}
			}
			
			synchronized (synchro) {
				synchro.setAuthorized(true);
				synchro.notifyAll();
			}
			
			// Runs after authorized is set, so the dispose override does not also mark the request
			// canceled.
			dispose();
		}

	}

	/**
	 * Standalone launch with a fresh state object that no thread waits on.
	 */
	public static void main(String[] args) {
		EventQueue.invokeLater(new Runnable() {
			@Override
			public void run() {

				final ProxyAuthenticationFrame frame = new ProxyAuthenticationFrame(
						new ProxyDetector.ProxyAuthState());

				frame.setVisible(true);
			}
		});
	}
	
	@Override
	public void dispose() {
		// Catches every close that did not come from a submission, including the title-bar close
		// under DISPOSE_ON_CLOSE. The waiter is woken with canceled set.
		if(!synchro.isAuthorized())
			synchronized (synchro) {
				synchro.setCanceled(true);
				synchro.notifyAll();
			}

		super.dispose();
	}

}
