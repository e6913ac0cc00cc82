/*
 * Maps Bluetooth LE wristbands and watches to their service UUIDs by advertised name and MAC
 * address prefix, and holds a few process-wide helpers. A static catalog of DeviceModel entries is
 * built once, given display aliases, and then installed as BleDevice's resolver. BLE code calls
 * resolveServiceUuid on that resolver, while UI code can call displayName and lookup. findModel
 * walks the models in array order and returns the first one whose matches accepts the criteria, so
 * array order matters wherever names or prefixes repeat. The class also caches a test-build flag
 * read from a marker file and keeps a shared in-memory log string guarded by the class lock.
 */
package app.fitness;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.text.TextUtils;

import com.branotix.bluetooth.le.BleDevice;

import ble.BleUuids;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public final class DeviceTypes {
	/**
	 * Also the initial value of every DeviceCatalog.label; while it is null, isEnabledFor skips
	 * its package check.
	 */
	private static final String unsetLabel = null;

	/**
	 * One device family: the UUID returned for it, a second UUID compared as the profile, the
	 * advertised names it may use, and the MAC address prefixes it matches.
	 */
	public static class DeviceModel {
		public final UUID serviceUuid;
		public final UUID profileUuid;
		public final String[] names;
		final String[] addressPrefixes;

		private DeviceModel(final UUID serviceUuid, final UUID profileUuid,
											final String[] names, final String[] addressPrefixes) {
			this.serviceUuid = serviceUuid;
			this.profileUuid = profileUuid;
			this.names = names;
			this.addressPrefixes = addressPrefixes;
		}

		/**
		 * Each non-null argument is a filter and each null one is a wildcard. The result is true
		 * only when every given filter passes, so a call with only an address tests just the
		 * prefixes. Names compare exactly and case-sensitively, while addresses match by
		 * startsWith, so "00:18:8C:36:AA:BB" matches the prefix "00:18:8C:36".
		 */
		public boolean matches(final UUID service, final UUID profile, final String name, final String address) {
			// A query with no criteria matches nothing, rather than every model matching
			// vacuously. An empty name or address counts as absent only here; below, an empty but
			// non-null name is still compared and fails against every listed name.
			if (service == null && profile == null && TextUtils.isEmpty(name) && TextUtils.isEmpty(address)) {
				return false;
			}

			boolean serviceMatch = true;
			boolean profileMatch = true;
			boolean nameMatch = true;
			boolean addressMatch = true;

			if (service != null) {
				serviceMatch = serviceUuid.equals(service);
			}
			if (profile != null) {
				profileMatch = profileUuid.equals(profile);
			}

			if (name != null) {
				nameMatch = false;

				for (String oneName : names) {
					if (oneName.equals(name)) {
						nameMatch = true;
						break;
					}
				}
			}

			if (address != null) {
				addressMatch = false;

				for (String onePrefix : addressPrefixes) {
					if (address.startsWith(onePrefix)) {
						addressMatch = true;
						break;
					}
				}
			}
			return serviceMatch && profileMatch && nameMatch && addressMatch;
		}
	}

	/**
	 * An ordered list of models plus a name-to-display-name table, serving as the resolver that
	 * BleDevice calls with a discovered device. status starts as an empty string; the public
	 * fields after findModel are left at Java defaults here.
	 */
	public static class DeviceCatalog implements BleDevice.DeviceTypeResolver {
		public final int version = 1;
		public final String label = unsetLabel;
		public final Map<String, String> nameAliases;

		public final DeviceModel[] models;

		public String status;

		private DeviceCatalog(final DeviceModel[] models, final Map<String, String> nameAliases) {
			this.models = models;
			this.nameAliases = nameAliases;
			status = "";
		}

		/**
		 * Looks the device up by name and address, then by name only, then by address only.
		 */
		@Override
		public UUID resolveServiceUuid(final BluetoothDevice device) {
			final String name = device.getName();
			final String address = device.getAddress();
			DeviceModel type = null;

			// Name plus address is tried first because several models share a name. A device
			// called "Wristband HR" at 00:18:8C:50:.. fails the first "Wristband HR" model
			// (prefixes :37 and :39) and resolves to the later one listed with :50, whereas a
			// name-only lookup would stop at the first. The name-only pass then covers unknown
			// prefixes, and a null or empty name skips straight to the address.
			if (!TextUtils.isEmpty(name)) {
				type = findModel(null, null, name, address);
				if (type == null) {
					type = findModel(null, null, name, null);
				}
			}
			// The address-only pass returns the first model that lists the prefix, so
			// 00:18:8C:37:.. gives the "Wristband X" model, not "Wristband HR". When nothing
			// matches, the result stays null.
			if (type == null) {
				type = findModel(null, null, null, address);
			}
			UUID result = null;
			if (type != null) {
				result = type.serviceUuid;
			}
			return result;
		}

		/**
		 * Returns the alias registered in the static block, or else the name unchanged: "Wrist
		 * Band" becomes "Q-Band", while an unlisted name such as "HRM" comes back as is. A null
		 * name also returns null, because HashMap accepts a null key and none is stored.
		 */
		public String displayName(final String originalName) {
			String result = originalName;
			final String maybe = nameAliases.get(originalName);
			if (maybe != null) {
				result = maybe;
			}
			return result;
		}

		/** The name of the model whose service UUID this is, or null for none. */
		public String lookup(final UUID service) {
			// Matches on the service UUID alone, so the first model with that UUID wins and its
			// first name is returned; the model listing "Wrist Band" and "Q-Band" yields "Wrist
			// Band".
			final DeviceModel model = findModel(service, null, null, null);
			return model != null ? model.names[0] : null;
		}

		/**
		 * A linear scan in array order. The arguments follow the null-as-wildcard rule of matches,
		 * and a call with all four null returns null because matches rejects an empty query.
		 */
		public DeviceModel findModel(final UUID service, final UUID profile, final String name, final String address) {
			DeviceModel result = null;

			for (final DeviceModel one : models) {
				if (one.matches(service, profile, name, address)) {
					result = one;
					break;
				}
			}
			return result;
		}

		public int connectState;
		/** Bits of the record slots whose records a download leaves out. */
		public int disabledMask;
		public String productCode;
		public String macAddress;
		public String displayLabel;
	}

	public static final DeviceCatalog catalog;

	static {
		// Array order is the search order for findModel. Reordering entries whose names or
		// prefixes overlap (the :37/:39, :50/:51, :52/:53, :33, :35 and :54 groups) changes which
		// model the address-only and name-only lookups return.
		catalog = new DeviceCatalog(new DeviceModel[]{
				new DeviceModel(BleUuids.HEART_RATE_ALIAS2, BleUuids.HEART_RATE_SERVICE,
						new String[]{"HRM"}, new String[]{
						"00:18:8C:30", "00:18:8C:31"	// MAC address prefix
				}),
				new DeviceModel(BleUuids.VENDOR_SERVICE_ALIAS2, BleUuids.RUNNING_SPEED_SERVICE,
						new String[]{"Wrist Band", "Q-Band"}, new String[]{
						"00:18:8C:36"
				}),
				new DeviceModel(BleUuids.VENDOR_CHARACTERISTIC_0X62, BleUuids.RUNNING_SPEED_SERVICE,
						new String[]{"Wristband X"}, new String[]{
						"00:18:8C:37",
						"00:18:8C:39"
				}),
				new DeviceModel(BleUuids.VENDOR_CHARACTERISTIC_0X1062, BleUuids.RUNNING_SPEED_SERVICE,
						new String[]{"Wristband HR"}, new String[]{
						"00:18:8C:37",
						"00:18:8C:39"
				}),
				new DeviceModel(BleUuids.VENDOR_CHARACTERISTIC_0X66, BleUuids.RUNNING_SPEED_SERVICE,
						new String[]{"Wristband EX", "Wristband XE"}, new String[]{
						"00:18:8C:50",
						"00:18:8C:51"
				}),
				new DeviceModel(BleUuids.VENDOR_CHARACTERISTIC_0X1066, BleUuids.RUNNING_SPEED_SERVICE,
						new String[]{"Wristband HR"}, new String[]{
						"00:18:8C:50",
						"00:18:8C:51"
				}),
				new DeviceModel(BleUuids.VENDOR_CHARACTERISTIC_0X68, BleUuids.RUNNING_SPEED_SERVICE,
						new String[]{"Wristband X2"}, new String[]{
						"00:18:8C:52",
						"00:18:8C:53",
						"00:18:8C:58",
						"00:18:8C:59"
				}),
				new DeviceModel(BleUuids.VENDOR_CHARACTERISTIC_0X1068, BleUuids.RUNNING_SPEED_SERVICE,
						new String[]{"Wristband HR2"}, new String[]{
						"00:18:8C:52",
						"00:18:8C:53",
						"00:18:8C:56",
						"00:18:8C:57"
				}),
				new DeviceModel(BleUuids.VENDOR_CHARACTERISTIC_0X1069, BleUuids.RUNNING_SPEED_SERVICE,
						new String[]{"Wristband HR3"}, new String[]{
						"00:18:8C:60",
						"00:18:8C:61"
				}),
				new DeviceModel(BleUuids.VENDOR_CHARACTERISTIC_0X70, BleUuids.RUNNING_SPEED_SERVICE,
						new String[]{"Smartwatch M"}, new String[]{
						"00:18:8C:33"
				}),
				new DeviceModel(BleUuids.VENDOR_CHARACTERISTIC_0X1070, BleUuids.RUNNING_SPEED_SERVICE,
						new String[]{"Smartwatch MHR"}, new String[]{
						"00:18:8C:33"
				}),
				new DeviceModel(BleUuids.VENDOR_CHARACTERISTIC_0X72, BleUuids.RUNNING_SPEED_SERVICE,
						new String[]{"Smartwatch L"}, new String[]{
						"00:18:8C:35"
				}),
				new DeviceModel(BleUuids.VENDOR_CHARACTERISTIC_0X1072, BleUuids.RUNNING_SPEED_SERVICE,
						new String[]{"Smartwatch LHR"}, new String[]{
						"00:18:8C:35"
				}),
				new DeviceModel(BleUuids.VENDOR_CHARACTERISTIC_0X77, BleUuids.RUNNING_SPEED_SERVICE,
					new String[]{"Smartwatch S"}, new String[]{
					"00:18:8C:54"
					}),
				new DeviceModel(BleUuids.VENDOR_CHARACTERISTIC_0X1077, BleUuids.RUNNING_SPEED_SERVICE,
					new String[]{"Smartwatch SHR"}, new String[]{
					"00:18:8C:54"
					}),
				new DeviceModel(BleUuids.VENDOR_CHARACTERISTIC_0X1177, BleUuids.RUNNING_SPEED_SERVICE,
						new String[]{"Smartwatch VHR"}, new String[]{
						"00:18:8C:55"
				}),
				new DeviceModel(BleUuids.VENDOR_CHARACTERISTIC_0X1080, BleUuids.RUNNING_SPEED_SERVICE,
						new String[]{"Wristcare HR"}, new String[]{
						"00:18:8C:62"
				}),
				new DeviceModel(BleUuids.VENDOR_CHARACTERISTIC_0X1082, BleUuids.RUNNING_SPEED_SERVICE,
					new String[]{"Fitnesswatch R"}, new String[]{
					"00:18:8C:63"
					}),
				new DeviceModel(BleUuids.VENDOR_CHARACTERISTIC_0X3082, BleUuids.RUNNING_SPEED_SERVICE,
					new String[]{"GPS Watch R"}, new String[]{
					"00:18:8C:66"
				}),
				new DeviceModel(BleUuids.VENDOR_CHARACTERISTIC_0X1090, BleUuids.RUNNING_SPEED_SERVICE,
					new String[]{"Fitnesswatch Z"}, new String[]{
					"00:18:8C:67"
				}),
				new DeviceModel(BleUuids.VENDOR_CHARACTERISTIC_0X3090, BleUuids.RUNNING_SPEED_SERVICE,
					new String[]{"GPS Watch Z"}, new String[]{
					"00:18:8C:68"
				}),
		}, new HashMap<String, String>());
		// Keys must equal an advertised name exactly. "Wristband HR" is shared by two models, so
		// both display as "Q-Band HR".
		catalog.nameAliases.put("Wrist Band", "Q-Band");
		catalog.nameAliases.put("Wristband X", "Q-Band X");
		catalog.nameAliases.put("Wristband XE", "Q-Band EX");
		catalog.nameAliases.put("Wristband EX", "Q-Band EX");
		catalog.nameAliases.put("Wristband X2", "Q-Band X2");
		catalog.nameAliases.put("Smartwatch M", "Q-Watch M");
		catalog.nameAliases.put("Smartwatch L", "Q-Watch L");
		catalog.nameAliases.put("Smartwatch S", "Q-Watch S");
		catalog.nameAliases.put("Wristband HR", "Q-Band HR");
		catalog.nameAliases.put("Wristband HR2", "Q-Band HR+");
		catalog.nameAliases.put("Wristband HR3", "Q-Band HR3");
		catalog.nameAliases.put("Smartwatch MHR", "Q-Watch MHR");
		catalog.nameAliases.put("Smartwatch LHR", "Q-Watch LHR");
		catalog.nameAliases.put("Smartwatch SHR", "Q-Watch SHR");
		catalog.nameAliases.put("Smartwatch VHR", "Q-Watch VHR");
		catalog.nameAliases.put("Wristcare HR", "Q-Band Care");
		catalog.nameAliases.put("Fitnesswatch R", "Q-Watch R");
		catalog.nameAliases.put("GPS Watch R", "Q-Watch RG");
		catalog.nameAliases.put("Fitnesswatch Z", "Q-Watch Z");
		catalog.nameAliases.put("GPS Watch Z", "Q-Watch ZG");
	}

	private DeviceTypes() {
	}

	static {
		// Static initializers run in source order, so this block sees the catalog already built
		// and aliased; placed above the first block, it would install null.
		BleDevice.deviceTypeResolver = catalog;
	}

	/**
	 * Tests bit {@code appFlag}; when a label is set, only the listed packages are enabled.
	 */
	public static boolean isEnabledFor(final Context context, final int appFlag) {
		final String[] packageNames = {
				"com.branotix.fenvazo",
		};
		boolean enabled = true;
		if (unsetLabel != null) {
			enabled = false;
			final String pkgName = context.getPackageName();

			for (final String one : packageNames) {
				if (one.equals(pkgName)) {
					enabled = true;
					break;
				}
			}
		}
		// 1 << appFlag is never zero, because Java uses only the low five bits of the shift count
		// (appFlag 33 shifts by 1, giving 2). The test below therefore reduces to returning
		// enabled.
		final int flagMask = 1 << appFlag;
		if (((enabled ? flagMask : 0) & flagMask) != 0) {
			return true;
		}
		return false;
	}

	private static Boolean testBuildFlag;

	public static boolean isTestBuild() {
		// The marker file's existence is checked once per process and cached, so creating or
		// deleting the file later has no effect until restart. The inner re-check under the lock
		// keeps a second early caller from probing storage again.
		if (testBuildFlag == null) {
			synchronized (DeviceTypes.class) {
				if (testBuildFlag == null) {
					final File file = new File(StorageHelper.getStorageDir(false), "@voiis.stage.test543");
					testBuildFlag = file.exists();
				}
			}
		}
		return testBuildFlag;
	}

	/**
	 * Resets the buffer to null, which getLog reports as an empty string and the next appending
	 * call treats as empty.
	 */
	public static void clearLog() {
		synchronized (DeviceTypes.class) {
			logBuffer = null;
		}
	}

	/**
	 * Null content is ignored entirely, even when append is false, so it cannot clear the buffer.
	 * With append false the buffer is replaced: after "ab", the call ("c", false) leaves "c",
	 * while ("c", true) leaves "abc".
	 */
	public static void appendLog(final String content, final boolean append) {
		if (content != null) {
			synchronized (DeviceTypes.class) {
				String old = null;
				if (append) {
					old = logBuffer;
					if (old == null) {
						old = "";
					}
				}
				logBuffer = append ? old + content : content;
			}
		}
	}

	public static String getLog() {
		synchronized (DeviceTypes.class) {
			String result = null;
			result = logBuffer;
			if (result == null) {
				result = "";
			}
			return result;
		}
	}

	/**
	 * Shared log text; every read and write of it holds the DeviceTypes class lock.
	 */
	private static String logBuffer;
}
