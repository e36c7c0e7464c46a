/*
 * Collects facts about the host: JVM and OS properties, memory and core counts, network hardware
 * addresses, the public IP, and whether an su binary exists. Addresses are gathered once into a
 * cached list. The first source is the output of the platform's getmac or ifconfig command; if
 * that yields nothing, Java's NetworkInterface list is used. getUniqueDeviceIdentifier hex-encodes
 * the sorted addresses plus the configured bundle identifier. matchesDevice later checks a stored
 * identifier against the current addresses and that bundle identifier.
 */
package ch.miretec.ilp.base.browser;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.NetworkInterface;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;
import org.apache.log4j.Logger;

import ch.miretec.ilp.base.app.AppContext;
import ch.miretec.ilp.base.app.AppProperties;
import ch.miretec.ilp.base.text.ProgramInfo;
import ch.miretec.ilp.base.text.TextUtils;

public class SystemInfo {

	private static Logger logger = Logger.getLogger(SystemInfo.class);

	/**
	 * Eagerly created singleton; the address cache below lives on it, so every caller shares one
	 * list.
	 */
	private static SystemInfo instance = new SystemInfo();
	/**
	 * Null until the first getMacAddresses call; after that it is the same list object that
	 * callers receive and may change.
	 */
	private List<String> macAddresses = null;

	public static SystemInfo getInstance() {
		return instance;
	}

	public String getOsArch() {
		return System.getProperty("os.arch");
	}

	public String getOsName() {
		return System.getProperty("os.name");
	}

	public String getOsVersion() {
		return System.getProperty("os.version");
	}

	public String getJavaVersion() {
		return System.getProperty("java.version");
	}

	public long getMaxMemory() {
		return Runtime.getRuntime().maxMemory();
	}

	public long getFreeMemory() {
		return Runtime.getRuntime().freeMemory();
	}

	public String getCoreDescription() {
		return Runtime.getRuntime().availableProcessors() + " cores";
	}

	public String getJvmVendor() {
		return System.getProperty("java.vm.specification.vendor");
	}

	public String getUserName() {
		return System.getProperty("user.name");
	}

	/**
	 * Get the list of MAC addresses, extended by the device address of the
	 * resource helper if one is set
	 * 
	 * @return the device addresses
	 */
	public List<String> getDeviceAddresses() {
		List<String> macAddresses = getMacAddresses();
		if (AppContext.getInstance().getResourceHelper() != null) {
			String mac = AppContext.getInstance().getResourceHelper().getBasePath();
			if (StringUtils.isNotBlank(mac)) {
				// The base path is added to the cached list itself, so later calls still see it;
				// the contains check keeps it from being added twice.
				if (!macAddresses.contains(mac)) {
					macAddresses.add(mac);
				}
			}
		}
		return macAddresses;
	}

	public List<String> getMacAddresses() {
		if (macAddresses == null) {
			macAddresses = new ArrayList<>();
			// Command parsing is skipped where ProgramInfo.isOtherPlatform() is true, leaving the
			// empty list so the interface fallback can run.
			if (!ProgramInfo.isOtherPlatform()) {
				macAddresses = getNativeMacAddresses();
			}
			// Falls back to the interface list only when nothing was found; on macOS this also
			// needs isExternalAccessAllowed, while other systems fall back without that check.
			if ((macAddresses.size() == 0)
					&& (!SystemUtils.IS_OS_MAC || getInstance().isExternalAccessAllowed())) {
				macAddresses = getNetworkMacAddresses();
			}
		}
		return macAddresses;
	}

	public List<String> getNetworkMacAddresses() {
		List<String> result = new ArrayList<>();
		try {
			Enumeration<NetworkInterface> networks = NetworkInterface.getNetworkInterfaces();
			while (networks.hasMoreElements()) {
				NetworkInterface network = networks.nextElement();
				if (network.isLoopback())
					continue;
				if (network.getHardwareAddress() == null)
					continue;
				byte[] mac = network.getHardwareAddress();
				// The raw address bytes become a String through the platform default charset, not
				// readable hex.
				result.add(new String(mac));
			}
		} catch (Exception e) {
			logger.error("Could not detect macaddress: " + e.getLocalizedMessage(), e);
		}
		return result;
	}

	public List<String> getNativeMacAddresses() {
		List<String> macList = new ArrayList<String>();
		String command;

		String os = System.getProperty("os.name");
		// The command is chosen by the os.name prefix; any other system returns the empty list
		// without running anything.
		if (os.startsWith("Windows")) {
			command = "getmac";
		} else if (os.startsWith("Linux") || os.startsWith("Mac") || os.startsWith("HP-UX")) {
			command = "/sbin/ifconfig";
		} else {
			logger.warn("The current operating system '" + os + "' does not support native addresses.");
			return macList;
		}

		// Matches six groups of one or two hex digits joined by '-' or ':', so both
		// 00-1A-2B-3C-4D-5E and 0:1a:2b:3c:4d:5e hit; only the first match on each output line is
		// used.
		Pattern p = Pattern.compile("([a-fA-F0-9]{1,2}(-|:)){5}[a-fA-F0-9]{1,2}");
		try {
			Process pCmd = Runtime.getRuntime().exec(command);
			pCmd.waitFor();
			BufferedReader reader = new BufferedReader(new InputStreamReader(pCmd.getInputStream()));
			String output;
			while ((output = reader.readLine()) != null) {
				Matcher m = p.matcher(output);
				if (m.find()) {
					String mac = m.group();
					// Separators are dropped before decoding, e.g. 00-1A-2B-3C-4D-5E becomes
					// 001A2B3C4D5E.
					String hexMac = mac.replace(":", "");
					hexMac = hexMac.replace("-", "");

					if (mac.startsWith("00-00-00-00-00-00") || mac.startsWith("00:00:00:00:00:00")
							|| mac.startsWith("0:0:0:0:0:0"))
						continue;
					try {
						byte[] decodeHex = TextUtils.hexToBytes(hexMac);
						macList.add(new String(decodeHex));
					} catch (Exception e1) {
						// addresses that cannot be decoded are skipped
					}
				}
			}
		} catch (Exception e) {
			logger.debug("Native call not supported " + e);
		}
		return macList;
	}

	public String getUniqueDeviceIdentifier() {
		List<String> macAddresses = getInstance().getDeviceAddresses();
		String bundleId = AppProperties.getInstance().getString("ILPBase.system.application.bundleIdentifier");

		// Sorting, done in place on the cached list, makes the identifier independent of the order
		// in which interfaces are reported.
		Collections.sort(macAddresses);
		StringBuffer buffer = new StringBuffer();
		for (String macAddress : macAddresses) {
			buffer.append(macAddress);
		}

		// The bundle identifier is appended after the addresses and the whole concatenation is
		// encoded in one step; matchesDevice then searches for each encoded part separately.
		return TextUtils.hexEncodeBytes(buffer.append(bundleId).toString());
	}

	public boolean matchesDevice(String uniqueDeviceIdentifier) {
		if (StringUtils.isBlank(uniqueDeviceIdentifier)) {
			logger.warn("Empty stored uniqueDeviceIdentifier");
			return false;
		}

		String bundleId = TextUtils
				.hexEncodeBytes(AppProperties.getInstance().getString("ILPBase.system.application.bundleIdentifier"));
		List<String> macAddresses = getInstance().getDeviceAddresses();
		// With no addresses at all the device counts as matching, whatever the stored identifier
		// holds.
		if (macAddresses.size() == 0) {
			logger.warn("Computer has no network cards");
			return true;
		}
		int foundAdresses = 0;

		for (String macAddress : macAddresses) {

			// One current address found inside the stored identifier is enough, so the other
			// addresses may have changed.
			if (uniqueDeviceIdentifier.contains(TextUtils.hexEncodeBytes(macAddress))) {
				foundAdresses++;
			}
		}

		boolean found = foundAdresses >= 1;
		boolean containsBundleID = uniqueDeviceIdentifier.contains(bundleId);
		if (foundAdresses == 0) {
			logger.warn("No device matches out of current identifiers: " + macAddresses.size());
		}

		if (found && containsBundleID)
			return true;

		return false;
	}

	public boolean isExternalAccessAllowed() {
		return AppContext.getInstance().getResourceHelper().isNetworkReachable();
	}

	public String getExternalIp() {
		// Returns null without any network call when the resource helper reports the network
		// unreachable.
		if (!isExternalAccessAllowed()) {
			return null;
		}

		try {
			URL whatismyip = new URL("http://api.ipify.org");
			BufferedReader in = new BufferedReader(new InputStreamReader(whatismyip.openStream()));
			return in.readLine(); // you get the IP as a String
		} catch (Exception e) {
			logger.warn("Could not get external IP Address, trying other service: " + e);
			// A second service is tried through HttpRequester; the result's toString is returned,
			// or null if this also fails.
			try {
				Object string = HttpRequester.loadLogged(UrlRequest.of(new URL("http://checkip.amazonaws.com")),
						new ResponseHolder(), new ErrorHolder(), true);
				return string.toString();
			} catch (Exception e2) {
				logger.error("Could not get external IP Address: " + e);
				return null;
			}
		}
	}

	public boolean isRooted() {
		String[] places = { "/sbin/", "/system/bin/", "/system/xbin/", "/data/local/xbin/", "/data/local/bin/",
				"/system/sd/xbin/", "/system/bin/failsafe/", "/data/local/" };

		boolean found = false;
		for (String pathDir : places) {
			// Returns true as soon as a file named su exists in any of the listed directories.
			if (new File(pathDir + "su").exists()) {
				found = true;
				break;
			}
		}
		return found;
	}
}
