/*
 * Obtains, checks, stores and converts device licenses. getLicense looks for <deviceId>.lic in the
 * licenses folder and calls downloadLicense when it is absent. It has PgpManager verify the file
 * against the master key, parses the verified XML with parseLicense and rejects a license made for
 * another device. writeLicense produces the XML layout that parseLicense reads. saveLicense and
 * loadLicense keep licenses in the storage services instead, using a serial counter that only
 * accepts increasing values and a device record that points at the license id.
 */
package com.ixratec.s3manager;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;
import javax.xml.stream.events.StartElement;
import javax.xml.stream.events.XMLEvent;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.codehaus.jackson.map.ObjectMapper;

import com.ixratec.s3manager.rest.ResponseHandler;

public class LicenseManager2 {

	/**
	 * Element local names shared by parseLicense and writeLicense; changing one changes the file
	 * format in both directions.
	 */
	private static final String deviceIdTag = "DeviceId";
	private static final String deviceNameTag = "DeviceName";
	private static final String deviceNumberTag = "DeviceNumber";
	private static final String offlineLimitTag = "OfflineLimit";
	private static final String expirationDateTag = "ExpirationDate";
	private static final String serialTag = "Serial";
	private static final String tariffTag = "Tariff";
	private static final String prepayedSessionsTag = "PrepayedSessions";
	private static final String licenseTag = "License";

	static final String LICENSE_URL="https://beta.licensing.example:8443/S3Wrapper-1.0/security/get_license";
	/**
	 * Appended directly to AppConfig.getRestHost() to form the download endpoint, so the
	 * configured host must supply the path separator.
	 */
	static final String securityLicenseAction = "get_security_license";

	static License getLicense(String deviceId) 
			throws CryptographyException, XMLStreamException, 
			ParseException, CounterException, 
			ClientProtocolException, IOException
	{

		// A missing local file triggers one download attempt and one more lookup; any download
		// failure, including HTTP and JSON errors, is wrapped in LicenseNotFoundException with the
		// cause kept.
		String licensePath = findLicensePath(deviceId);

		if (null == licensePath) {
			try {
			downloadLicense(deviceId);
			} catch(Exception e) {
				throw new LicenseNotFoundException("License for device " 
						+ deviceId + " not found", e);
			}
			licensePath = findLicensePath(deviceId);
			if (null == licensePath) {
			  throw new LicenseNotFoundException("License for device " 
					+ deviceId + " not found");
		  }
		}

		// A null stream means verification rejected the file and is reported as
		// LICENSE_NOT_ACCEPTED; only a non-null stream is parsed.
		InputStream in = PgpManager.
				verifyTextFileWithMasterKey(licensePath);
		
		if (null != in) {
			final License license = parseLicense(in);
			// Rejects a validly signed license issued for a different device that has been placed
			// under this device's file name.
			if (!license.getDeviceId().equals(deviceId)) {
				throw new CounterException("Wrong device id in license " 
						+ licensePath, ErrorCode.LICENSE_NOT_ACCEPTED);
			}
			return license;
		} else {
			throw new CounterException("License " + licensePath 
					+ " not accepted",
					ErrorCode.LICENSE_NOT_ACCEPTED);
		}
	}

	static String findLicensePath(String deviceId) throws UnsupportedEncodingException,
	LicenseNotFoundException {
		// Resolves <licensesPath>/<deviceId>.lic and returns null, without throwing, when that
		// path does not exist or is not a regular file.
		File file = new File(AppConfig.getLicensesPath(), deviceId
				+ ".lic");
		String path = null;
		if (file.isFile()) {
			path = file.getPath();
		}
		return path;
	}

	public static License parseLicense(InputStream in) throws XMLStreamException, ParseException {

		XMLInputFactory factory = XMLInputFactory.newInstance();
		// no DTDs or external entities in license files
		factory.setProperty(XMLInputFactory.SUPPORT_DTD, Boolean.FALSE);
		factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
		XMLEventReader reader = factory.createXMLEventReader(in);

		String deviceId = null;
		String offlineLimit = null;
		String expiredDate = null;
		String serial = null;
		String prepayed = null;
		String deviceName = null;
		String deviceNumber = null;
		String tariff = null;

		try {
			// Only start elements are inspected, matched by local name regardless of namespace or
			// nesting, so the License root and unknown elements are skipped; when a tag repeats,
			// its last value wins.
			while (reader.hasNext()) {
				XMLEvent event = reader.nextEvent();
				if (event.isStartElement()) {
					StartElement start = event.asStartElement();

					if (deviceIdTag.equals(start.getName().getLocalPart())) {
						// getElementText reads text-only content and moves past the end tag; an
						// element with child elements makes it throw XMLStreamException.
						deviceId = reader.getElementText();
					} else if (deviceNameTag.equals(start.getName()
							.getLocalPart())) {
						deviceName = reader.getElementText();
					} else if (deviceNumberTag.equals(start.getName()
							.getLocalPart())) {
						deviceNumber = reader.getElementText();
					} else if (offlineLimitTag.equals(start.getName()
							.getLocalPart())) {
						offlineLimit = reader.getElementText();
					} else if (prepayedSessionsTag.equals(start.getName()
							.getLocalPart())) {
						prepayed = reader.getElementText();
					} else if (expirationDateTag.equals(start.getName()
							.getLocalPart())) {
						expiredDate = reader.getElementText();
					} else if (serialTag.equals(start.getName().getLocalPart())) {
						serial = reader.getElementText();
					} else if (tariffTag.equals(start.getName().getLocalPart())) {
						tariff = reader.getElementText();
					}
				}
			}
		} finally {
			// XMLEventReader.close does not close the underlying stream, so the stream is closed
			// separately; both closes run even when parsing fails.
			reader.close();
			IOUtils.closeQuietly(in);
		}
		final License lic = new License();

		lic.setDeviceId(deviceId);
		lic.setDeviceName(deviceName);
		lic.setDeviceNumber(deviceNumber);
		// OfflineLimit and PrepayedSessions are required: a missing element passes null to
		// Integer.parseInt and throws NumberFormatException, as does non-numeric text such as 12a.
		lic.setOfflineLimit(Integer.parseInt(offlineLimit));
		lic.setPrepayedSessions(Integer.parseInt(prepayed));
		lic.setSerial(serial);
		// ExpirationDate text is read as UTC and turned into a local Date; string fields whose
		// elements are absent stay null.
		lic.setExpirationDate(DateUtils.parseUtcToLocal(expiredDate));
		lic.setTariff(tariff);
		return lic;
	}

	static void writeLicense(License license, String licensePath)
			throws XMLStreamException, FileNotFoundException {
		OutputStream out = null;
		XMLOutputFactory xmlof = null;
		XMLStreamWriter writer = null;

		try {
			// The file is created or truncated before anything is written, so a failure partway
			// through leaves a partial file.
			out = new FileOutputStream(licensePath);
			xmlof = XMLOutputFactory.newInstance();
			writer = xmlof.createXMLStreamWriter(out, "utf-8");
			writer.writeStartDocument();
			writer.writeCharacters("\n");
			// Elements are written in a fixed order under a License root, with newline and tab
			// text nodes used only for layout; parseLicense matches by name, so order does not
			// matter when the file is read back.
			writer.writeStartElement(licenseTag);
			writer.writeCharacters("\n\t");
			writer.writeStartElement(deviceIdTag);
			writer.writeCharacters(license.getDeviceId());
			writer.writeEndElement();
			writer.writeCharacters("\n\t");
			writer.writeStartElement(deviceNameTag);
			writer.writeCharacters(license.getDeviceName());
			writer.writeEndElement();
			writer.writeCharacters("\n\t");
			writer.writeStartElement(deviceNumberTag);
			writer.writeCharacters(license.getDeviceNumber());
			writer.writeEndElement();
			writer.writeCharacters("\n\t");
			writer.writeStartElement(offlineLimitTag);
			writer.writeCharacters(Integer.toString(license.getOfflineLimit()));
			writer.writeEndElement();
			writer.writeCharacters("\n\t");
			writer.writeStartElement(prepayedSessionsTag);
			writer.writeCharacters(Integer.toString(license
					.getPrepayedSessions()));
			writer.writeEndElement();
			writer.writeCharacters("\n\t");
			writer.writeStartElement(expirationDateTag);
			// Converted back to UTC text, mirroring parseUtcToLocal in parseLicense.
			writer.writeCharacters(DateUtils.formatLocalToUtc(license
					.getExpirationDate()));
			writer.writeEndElement();
			writer.writeCharacters("\n\t");
			writer.writeStartElement(tariffTag);
			writer.writeCharacters(license.getTariff());
			writer.writeEndElement();
			writer.writeCharacters("\n\t");
			writer.writeStartElement(serialTag);
			writer.writeCharacters(license.getSerial());
			writer.writeEndElement();
			writer.writeCharacters("\n");
			writer.writeEndElement();
			writer.writeCharacters("\n");
			writer.writeEndDocument();
		} finally {
			// The nested finally closes the file stream even if closing the writer throws;
			// XMLStreamWriter.close does not close the stream itself.
			try {
				if (null != writer) {
					writer.close();
				}
			} finally {
				IOUtils.closeQuietly(out);
			}
		}
	}
	
	/**
	 * Goes from the device id to the cached device record, then from its license id to the stored
	 * DeviceLicense; a missing device, license id or entity at any step yields null rather than an
	 * exception.
	 */
	public static License loadLicense(String deviceId) {
		final ConflictedSessionStore conflictedStore = 
				AppConfig.getStorageFactory().getEntityService();
		final Repository<Device> deviceRepository = 
				AppConfig.getStorageFactory().getCacheService();
		final Device device = deviceRepository.findById(deviceId);
		License lic = null;
		if (null != device) {
			final String licenseId = device.getLicenseId();
			
			if (null != licenseId) {
			   final DeviceLicense le = 
					 conflictedStore.getConflicted(deviceId, licenseId);
			   if (null != le) {
			     lic = fromEntity(le);
			   }
			}
		}
		return lic;
	}

	public static void saveLicense(License license) 
			throws WrongLicenseNumberException {
		final LicenseDao licenseDao = 
				AppConfig.getStorageFactory().getSyncService();
		final ConflictedSessionStore conflictedStore = 
				AppConfig.getStorageFactory().getEntityService();
		final Repository<Device> deviceRepository = 
				AppConfig.getStorageFactory().getCacheService();
		
		// Serial Lic42 yields 42; a serial without the prefix is parsed as is, and null or
		// non-numeric text throws NumberFormatException before anything is stored.
		final String serialNum = StringUtils.removeStart(
				license.getSerial(), "Lic");
		final Long serial = Long.valueOf(serialNum);
		// The counter record keyed license is created with 0 on first use and then reloaded, so
		// minMax is the stored object from here on.
		MinMaxEntity minMax = licenseDao.findLicense("license");
		if (null == minMax) {
			licenseDao.saveLimit("license", Long.valueOf(0));
			minMax = licenseDao.findLicense("license");
		}
		// Serials must rise strictly: with 41 stored, Lic42 is accepted and stores 42, while Lic42
		// again or Lic40 throws WrongLicenseNumberException and nothing else is saved.
		if (minMax.getValue() >= serial) {
			throw new WrongLicenseNumberException("License with that "
					+ "number already created");
		} else {
			minMax.setValue(serial);
			licenseDao.saveLicense(minMax);
		}
		// The license entity is stored only after the counter has accepted its serial.
		conflictedStore.saveConflicted(toEntity(license));
		Device device = deviceRepository.findById(
				license.getDeviceId());
		if (null == device) {
			// A new device starts with a record count of 0 and points at this license's serial.
			device = new Device();
			device.setLicenseId(license.getSerial());
			device.setRecordsCount(0);
			device.setUpdatedDate(new Date());
			device.setDeviceId(license.getDeviceId());
			deviceRepository.save(device);
		} else {
			device.setLicenseId(license.getSerial());
			device.setUpdatedDate(new Date());
			deviceRepository.delete(device);
		}
		
	}
	
	/**
	 * The serial is stored as the entity's license id and fromEntity maps it back, so a round trip
	 * keeps all eight fields.
	 */
	private static DeviceLicense toEntity(License license) {
		final DeviceLicense le = new DeviceLicense();
		le.setLicenseId(license.getSerial());
		le.setDeviceId(license.getDeviceId());
		le.setDeviceName(license.getDeviceName());
		le.setDeviceNumber(license.getDeviceNumber());
		le.setExpirationDateDate(license.getExpirationDate());
		le.setOfflineLimit(license.getOfflineLimit());
		le.setPrepayedSessions(license.getPrepayedSessions());
		le.setTariff(license.getTariff());
		
		return le;
	}
	
	private static License fromEntity(DeviceLicense le) {
		final License lic = new License();
		lic.setSerial(le.getLicenseId());
		lic.setDeviceId(le.getDeviceId());
		lic.setDeviceName(le.getDeviceName());
		lic.setDeviceNumber(le.getDeviceNumber());
		lic.setExpirationDate(le.getExpirationDateDate());
		lic.setOfflineLimit(le.getOfflineLimit());
		lic.setPrepayedSessions(le.getPrepayedSessions());
		lic.setTariff(le.getTariff());
		
		
		return lic;
	}

	public static List<String> listLicenseFiles() {
		// This is a regular expression, not a glob: the unescaped dots match any character, so
		// names such as Dev1xlic also fit.
		final Pattern licensePattern = Pattern.compile("Dev.*.lic");
		final List<String> licenses = 
				FileUtilities.findMatchingFilesInElement(
						AppConfig.getLicensesPath(), licensePattern);
		return licenses;
	}
	
	public static String buildLicenseName(String deviceName, 
			String deviceNumber) throws CodedException {
		// Concatenates Dev with the HashUtils.sha1Hex results for name and number, with no
		// separator and no .lic extension.
		return "Dev" + HashUtils.sha1Hex(deviceName) 
		 + HashUtils.sha1Hex(deviceNumber);
	}
	
	public static void downloadLicense(String deviceId) throws 
	ClientProtocolException, IOException, LicenseNotFoundException {
		final HttpPost postRequest = 
				new HttpPost(AppConfig.getRestHost() + securityLicenseAction);
		System.out.println(postRequest.getURI());
		// The form carries only the deviceId field, URL-encoded into the request body.
		final List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
		nameValuePairs.add(new BasicNameValuePair("deviceId", deviceId));
		postRequest.setEntity(new UrlEncodedFormEntity(nameValuePairs));
		HttpClient client = new DefaultHttpClient();
		client = HttpClientConfigurer.configure(client);
		final HttpResponse response = client.execute(postRequest);
		InputStream respIn = null;
		final int status = response.getStatusLine().getStatusCode();
		// Only 200 continues; 404 becomes LicenseNotFoundException, 500 a CodedRuntimeException
		// with REMOTE_SERVER_ERROR, and any other status a CodedRuntimeException without a code.
		switch (status) {
		case HttpStatus.SC_OK:
			respIn = response.getEntity().getContent();
		break;
		case HttpStatus.SC_NOT_FOUND:
			throw new LicenseNotFoundException("License not found on server");
		case HttpStatus.SC_INTERNAL_SERVER_ERROR:
			throw new CodedRuntimeException("There error caused on server, "
					+ "please try later", ErrorCode.REMOTE_SERVER_ERROR);
		default:
			throw new CodedRuntimeException("There error caused, "
					+ "please try later");
		}
		final String content = ResponseHandler.readResponseBody(
				new BufferedInputStream(respIn));
		final ObjectMapper mapper = new ObjectMapper();
		@SuppressWarnings("unchecked")
		final Map<String, String> resp = mapper.readValue(content,
				Map.class);
		// The body must be a JSON object whose license member holds the license text; null, empty
		// or whitespace-only text is rejected.
		final String license = resp.get("license");
		if (StringUtils.isBlank(license)) throw new 
		  CodedRuntimeException("License is empty");
		final String licensesFolder = AppConfig.getLicensesPath();
		// concat returns null for a name it cannot normalize; that case, and a canonical path
		// outside the licenses folder such as one from a deviceId of ../x, are both rejected
		// before anything is written.
		final String licensePath = FilenameUtils.concat(
				licensesFolder, deviceId + ".lic");
		if (null == licensePath || !isInsideFolder(
				new File(null == licensesFolder ? "" : licensesFolder),
				new File(licensePath))) {
			throw new IOException("Invalid device id " + deviceId);
		}
		// The license text is written as received and replaces any existing file for this device.
		FileUtils.writeStringToFile(new File(licensePath), license);
	}

	private static boolean isInsideFolder(File folder, File file)
			throws IOException {
		// Both paths are made canonical, so .. segments and symbolic links are resolved before the
		// comparison.
		final String folderPath = folder.getCanonicalPath();
		// The trailing separator stops a sibling such as /data/lic2 from passing as inside the
		// folder /data/lic.
		final String prefix = folderPath.endsWith(File.separator)
				? folderPath : folderPath + File.separator;
		return file.getCanonicalPath().startsWith(prefix);
	}

}
