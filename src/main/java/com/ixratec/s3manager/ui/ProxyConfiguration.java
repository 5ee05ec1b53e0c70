/*
 * Standalone proxy settings editor. showConfigWindow builds a frame filled in from AppConfig, and
 * one listener acts on the action command of the pressed button. Save copies the fields into
 * AppConfig, writes the config and exits the JVM. Cancel and closing the window exit without
 * saving. Autodetect asks ProxyDetector for the system proxy and fills in host and port. The
 * controls are instance fields so the listener and the setup code share them.
 */
package com.ixratec.s3manager.ui;

import com.ixratec.s3manager.AppConfig;
import com.ixratec.s3manager.ProxyDetector;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.FileNotFoundException;
import java.net.InetSocketAddress;
import java.net.Proxy;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

public class ProxyConfiguration {

	/**
	 * Put in one ButtonGroup below, so selecting one clears the other.
	 */
	protected final JRadioButton enabledButton = new JRadioButton();
	protected final JRadioButton disabledButton = new JRadioButton();

	protected final JTextField hostField = new JTextField();
	protected final JTextField portField = new JTextField();
	protected final JTextField userNameField = new JTextField();
	protected final JPasswordField passwordField = new JPasswordField();

	/**
	 * Show the proxy configuration window.
	 */
	protected void showConfigWindow() {

		final JFrame window = new JFrame(Messages.getString("proxyconf.title"));
		
		final JPanel genPane = new JPanel();
		genPane.setLayout(new BorderLayout(0, 0));
		
		// Seven rows of label and control pairs: enabled, disabled, host, port, user name,
		// password, then the cancel and save buttons.
		final JPanel panel = new JPanel(new GridLayout(7, 2));
		genPane.add(panel);
		
		ActionListener listener = new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
								
				// The commands compared here are the ones assigned to the cancel, save and
				// autodetect buttons further down.
				if ("cancel".equals(e.getActionCommand())) {
					System.exit(0);
				} else if ("save".equals(e.getActionCommand())) {
					// Save configuration
					try {
						AppConfig.setProxyEnabled(enabledButton.isSelected());
						AppConfig.setProxyHost(hostField.getText());
						// Integer.parseInt throws NumberFormatException for empty or non-numeric
						// port text. It is not caught here, so saveConfig and exit are skipped,
						// but the enabled flag and host are already set in AppConfig.
						AppConfig.setProxyPort(Integer.parseInt(portField
								.getText()));
						AppConfig.setProxyUserName(userNameField.getText());
						AppConfig.setProxyPassword(new String(passwordField
								.getPassword()));
						AppConfig.saveConfig();
						// Exit happens only after a successful save. A FileNotFoundException is
						// printed and the window stays open.
						System.exit(0);
					} catch (FileNotFoundException e1) {
						e1.printStackTrace();
					}
				} else if ("autodetect".equals(e.getActionCommand())) {					
					
					Proxy proxy = ProxyDetector.detectSystemProxy();
					InetSocketAddress addr = (InetSocketAddress) proxy
							.address();

					// A proxy with no address, such as Proxy.NO_PROXY for a direct connection,
					// returns null here, so the fields are left as they were.
					if (addr == null) {
						// No proxy detected
						JOptionPane.showMessageDialog(new JFrame(),
								Messages.getString("proxyconf.msg.message"),
								Messages.getString("proxyconf.msg.title"),
								JOptionPane.INFORMATION_MESSAGE);

						return;
					}

					String host = addr.getHostName();
					int port = addr.getPort();
					hostField.setText(host);
					portField.setText(Integer.toString(port));
					// Credentials are cleared because detection supplies only host and port.
					userNameField.setText("");
					passwordField.setText("");

				}

			}
			
		};

		// Exactly one of the two buttons starts selected, matching the stored enabled flag.
		if (AppConfig.getProxyEnabled()) {
			enabledButton.setSelected(true);
		} else {
			disabledButton.setSelected(true);
		}

		ButtonGroup group = new ButtonGroup();
		group.add(enabledButton);
		group.add(disabledButton);

		// Closing the window ends the whole application, the same as cancel.
		window.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

		final JLabel en = new JLabel(Messages.getString("proxyconf.rad.enabled"));
		final JLabel ds = new JLabel(Messages.getString("proxyconf.rad.disabled"));
		final JLabel host = new JLabel(Messages.getString("proxyconf.lbl.host"));
		final JLabel port = new JLabel(Messages.getString("proxyconf.lbl.port"));
		final JLabel name = new JLabel(Messages.getString("proxyconf.lbl.username"));
		final JLabel pass = new JLabel(Messages.getString("proxyconf.lbl.password"));

		final JButton save = new JButton(Messages.getString("proxyconf.btn.save"));
		final JButton cancel = new JButton(Messages.getString("proxyconf.btn.cancel"));

		cancel.setActionCommand("cancel");
		save.setActionCommand("save");

		cancel.addActionListener(listener);
		save.addActionListener(listener);

		hostField.setText(AppConfig.getProxyHost());
		portField.setText(Integer.toString(AppConfig.getProxyPort()));
		userNameField.setText(AppConfig.getProxyUserName());
		passwordField.setText(AppConfig.getProxyPassword());

		panel.add(en);
		panel.add(enabledButton);
		panel.add(ds);
		panel.add(disabledButton);
		panel.add(host);
		panel.add(hostField);
		panel.add(port);
		panel.add(portField);
		panel.add(name);
		panel.add(userNameField);
		panel.add(pass);
		panel.add(passwordField);
		panel.add(cancel);
		panel.add(save);

		window.getContentPane().add(genPane);
		window.setLocationRelativeTo(null);
		panel.setSize(new Dimension(150, 300));
				
		final JButton btnAutodetect = new JButton(Messages.getString("proxyconf.btn.autodetect"));
		btnAutodetect.setActionCommand("autodetect");
		btnAutodetect.addActionListener(listener);		
		genPane.add(btnAutodetect, BorderLayout.SOUTH);
		
		window.setVisible(true);
		window.pack();

	}

	public static void main(String[] args) {

		final ProxyConfiguration conf = new ProxyConfiguration();

		// Builds the window on the Swing event thread.
		EventQueue.invokeLater(new Runnable() {
			@Override
			public void run() {
				conf.showConfigWindow();
			}
		});

	}

}
