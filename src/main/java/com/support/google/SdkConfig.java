/*
 * Holds the app's remote configuration as one shared instance and parses it into typed fields.
 * load runs once: it names its cache files from the package name and version code, picks a country
 * group, reads the cached config and checks its token. It falls back to the bundled copy when the
 * cache is missing or fails the check. apply then turns the resulting data object into app
 * entries, domains, ad placements and the payment, tracking and social settings. syncConfig
 * replaces the stored group list and reports whether the chosen group changed. pickGroup sets
 * currentGroup as a side effect, and both syncConfig and loadFromAsset rely on it.
 */
package com.support.google;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Pair;
import android.util.SparseArray;

import com.android.common.SdkCache;
import com.android.common.SdkEnv;
import com.android.common.SdkLog;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class SdkConfig {
	/**
	 * Countries are joined into one comma-terminated string, so ["US","GB"] becomes "US,GB," and
	 * pickGroup matches by substring; version comes from the required "v" field, and a missing one
	 * is caught, leaving version at 0.
	 */
	final class GroupConfig {
		public String name;
		public String countries;
		public int version;

		public GroupConfig(String name, JSONObject cfg) {
			this.name = name;
			try {
				JSONArray arr = cfg.optJSONArray("countries");
				if (arr != null) {
					StringBuffer buffer = new StringBuffer();
					for (int i = 0; i < arr.length(); ++i) {
						buffer.append(arr.getString(i)).append(",");
					}
					countries = buffer.toString();
				} else {
					countries = "";
				}
				version = cfg.getInt("v");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	public static final class NativeConfig {
		public static final class NativeSlot {
			public String key;
			public String id;
			public int count;
			public int width;
			public int height;
			public boolean realTime;
			public float smallClickRate;
			public String slotId;
			public int timeoutMs;

			public NativeSlot(String key) {
				this.key = key;
			}
		}

		public boolean greenStyle;
		public String order;
		public int maxCount;
		public int hide;
		public ArrayList<NativeSlot> slots = new ArrayList<NativeSlot>();
	}

	/**
	 * Field initializers run before the constructor body, so the flags stay true only when cache
	 * is null; once an object is given, each missing or non-1 key turns its flag off.
	 */
	public static final class CacheConfig {

		public CacheConfig(JSONObject cache) {
			if (cache != null) {
				banner = cache.optInt("banner") == 1;
				full = cache.optInt("full") == 1;
				video = cache.optInt("video") == 1;
				nativeEnabled = cache.optInt("native") == 1;
			}
		}

		public boolean banner = true;
		public boolean full = true;
		public boolean nativeEnabled = true;
		public boolean video = true;
	}

	public static final class TrackConfig {
		public String trackId;
		public String trackApi;

		/**
		 * A null object leaves both fields null.
		 */
		public TrackConfig(JSONObject obj) {
			if (obj != null) {
				trackApi = obj.optString("api");
				trackId = obj.optString("id");
			}
		}

	}

	public static final class PaymentConfig {
		public static final class PaymentFee {
			public String feeName;
			public boolean repeatable;
		}

		public String channel;
		public String key;
		public HashMap<String, PaymentFee> fees = new HashMap<String, PaymentFee>(6);

		public PaymentConfig(JSONObject obj) {
			if (obj != null) {
				try {
					// The channel is the first key the iterator yields, and its object supplies
					// key plus one fee per nested object; an empty payment object makes next()
					// throw NoSuchElementException, which the catch absorbs.
					channel = obj.keys().next();
					JSONObject jobj = obj.optJSONObject(channel);
					key = jobj.optString("key");
					Iterator<String> feeNames = jobj.keys();
					while (feeNames.hasNext()) {
						String feeName = feeNames.next();
						JSONObject feeObj = jobj.optJSONObject(feeName);
						// Non-object entries, such as the string under "key", are not fees and are
						// skipped.
						if (feeObj != null) {
							PaymentFee fee = new PaymentFee();
							fee.feeName = feeObj.optString("feename");
							fee.repeatable = feeObj.optInt("repeat") == 1;
							fees.put(feeName, fee);
							SdkLog.log("Payment#fee " + feeName + " feename " + fee.feeName);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	public static final class SnsConfig {
		public String api;
		public String inviteUrl;
		public String invitePreviewUrl;
		public String likeUrl;
		public String leaderBoardUrl;

		public SnsConfig(JSONObject sns) {
			api = sns.optString("api");
			inviteUrl = sns.optString("invite_url");
			invitePreviewUrl = sns.optString("invite_preview_url");
			likeUrl = sns.optString("like_url");
			leaderBoardUrl = sns.optString("leader_board_url");
		}
	}

	public static final class AppEntry {
		public String url;
		public String action;

		public String name;
		public String summary;
		public String packageName;
		public String iconUrl;
		public String bannerUrl;
		public String coverUrl;
		public String description;
		public int appId;

		/**
		 * PackageManager.getPackageInfo throws NameNotFoundException for a package that is not
		 * installed, which is what turns the result true.
		 */
		public final boolean isNotInstalled(PackageManager pm) {
			boolean notInstalled = false;
			try {
				pm.getPackageInfo(packageName, 0);
			} catch (Exception e) {
				notInstalled = true;
			}
			return notInstalled;
		}

		// falls back to the package name when no usable url is configured
		public final String getTargetUrl() {
			boolean validUrl = (url != null) && (url.trim().length() > 5);
			return validUrl ? url : packageName;
		}
	}

	/**
	 * Per-app id lists filled by addId, keyed by app id.
	 */
	public SparseArray<ArrayList<Integer>> idLists = new SparseArray<ArrayList<Integer>>();

	public ArrayList<Integer> moreAppIds = new ArrayList<Integer>();

	public ConcurrentHashMap<String, ArrayList<Pair<String, String>>> bannerPlacements =
		new ConcurrentHashMap<String, ArrayList<Pair<String, String>>>();
	public ConcurrentHashMap<String, ArrayList<Pair<String, String>>> videoPlacements =
		new ConcurrentHashMap<String, ArrayList<Pair<String, String>>>();
	public ConcurrentHashMap<String, ArrayList<Pair<String, String>>> fullPlacements =
		new ConcurrentHashMap<String, ArrayList<Pair<String, String>>>();
	public ConcurrentHashMap<String, NativeConfig> nativePlacements =
		new ConcurrentHashMap<String, NativeConfig>();

	public HashMap<String, String> adPositions = new HashMap<String, String>();

	public ArrayList<String> domains = new ArrayList<String>();

	public SparseArray<AppEntry> apps = new SparseArray<AppEntry>();

	String configFileName;

	public CacheConfig cache;

	public JSONObject data;
	public String dataJson;

	private String groupFileName;
	public TrackConfig track;
	public PaymentConfig payment;
	GroupConfig currentGroup;

	public String share;

	public SnsConfig sns;
	public String uid;
	public int appId;

	public int apiVersion;

	public int pubVersion;

	private static final SdkConfig instance = new SdkConfig();

	public static SdkConfig getInstance() {
		return instance;
	}

	// returns true when the selected group changed or got a newer version
	public final boolean syncConfig(InputStream in) {
		String content = SdkCache.readText(in);
		boolean changed = false;

		try {
			SdkLog.log("SdkConfig#sync group " + content);
			if (content != null) {
				JSONObject obj = new JSONObject(content);
				// With no group from a previous load, any picked group counts as a change.
				int prevVersion = currentGroup == null ? 0 : currentGroup.version;
				String prevName = currentGroup == null ? null : currentGroup.name;
				pickGroup(obj);
				// The new group list is cached before the comparison, so it is kept even when
				// nothing changed; if no group is picked, reading currentGroup.version throws
				// inside the try and the method returns false.
				SdkCache.cache().cache(groupFileName, obj.toString().getBytes(), false);
				// Example: previous group eu at version 3; a new list choosing eu at 3 gives
				// false, while eu at 4 or any other name gives true.
				changed = prevVersion < currentGroup.version
					|| !currentGroup.name.equals(prevName);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return changed;
	}

	/**
	 * Walks arrays and objects depth-first and collects only leaf values as strings, so object
	 * keys take no part; one list is filled through the whole recursion.
	 */
	private static ArrayList<String> flattenValues(Object obj, ArrayList<String> values) {
		if (values == null) {
			values = new ArrayList<String>();
		}
		if (obj instanceof JSONArray) {
			JSONArray arr = (JSONArray) obj;
			int cnt = arr.length();
			for (int i = 0; i < cnt; ++i) {
				try {
					flattenValues(arr.get(i), values);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		} else if (obj instanceof JSONObject) {
			JSONObject jobj = (JSONObject) obj;
			Iterator<String> keys = jobj.keys();
			while (keys.hasNext()) {
				try {
					flattenValues(jobj.get(keys.next()), values);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		} else {
			values.add(obj.toString());
		}
		return values;
	}

	// md5 of the package name followed by all leaf values in sorted order
	public static String computeToken(JSONObject jobj) {
		ArrayList<String> values = flattenValues(jobj, null);
		// Values are ordered by String.hashCode alone; Collections.sort is stable, so strings with
		// equal hashes keep their traversal order. For leaves "b" and "a" (hashes 98 and 97) the
		// digest input is the package name, "_", then "ab".
		Collections.sort(values, new Comparator<String>() {
			@Override
			public int compare(String lhs, String rhs) {
				int lhsCode = lhs.hashCode();
				int rhsCode = rhs.hashCode();
				int result = 0;
				if (lhsCode > rhsCode) {
					result = 1;
				} else if (lhsCode < rhsCode) {
					result = -1;
				}
				return result;
			}

		});
		StringBuffer buffer = new StringBuffer();
		buffer.append(SdkEnv.env().packageName).append("_");
		for (String val : values) {
			buffer.append(val);
		}
		return SdkEnv.md5(buffer.toString());
	}

	/**
	 * Synchronized so concurrent adds share one list per app; getIds returns null and countIds
	 * returns 0 for an app with no ids.
	 */
	public final synchronized void addId(final int appId, final int id) {
		ArrayList<Integer> ids = idLists.get(appId);
		if (ids == null) {
			ids = new ArrayList<Integer>();
			idLists.put(appId, ids);
		}
		ids.add(Integer.valueOf(id));
	}

	public final ArrayList<Integer> getIds(final int appId) {
		return idLists.get(appId);
	}

	public final int countIds(final int appId) {
		ArrayList<Integer> ids = idLists.get(appId);
		return ids == null ? 0 : ids.size();
	}

	public final void load(Context context) {
		// configFileName doubles as the loaded-once flag, so later calls do nothing. Both names
		// hash the package name plus version code, so an app update starts with fresh cache files.
		if (configFileName == null) {
			String vname = SdkEnv.env().packageName + SdkEnv.env().versionCode;
			configFileName = SdkEnv.md5("config_" + vname);
			groupFileName = SdkEnv.md5("group_" + vname);
			SdkLog.log("config file: " + configFileName);
			SdkLog.log("group file: " + groupFileName);

			// The cache path is taken only when a cached group list exists; otherwise the config
			// comes straight from loadFromAsset, which writes both files.
			if (SdkCache.cache().has(groupFileName, false)) {
				String groupJson = SdkCache.cache().readText(groupFileName, false, false);
				try {
					JSONObject obj = new JSONObject(groupJson);
					pickGroup(obj);
				} catch (JSONException e1) {
					e1.printStackTrace();
				}

				try {
					String sData = SdkCache.cache().readText(configFileName, false, false);
					JSONObject obj = new JSONObject(sData);

					// The cached file holds one group's object with a data member and a token over
					// it, in the form loadFromAsset writes.
					data = obj.getJSONObject("data");
					String tk = obj.getString("token");
					String computed = computeToken(data);
					// A token mismatch falls back to the bundled asset, as a read failure does.
					if (!tk.equals(computed)) {
						SdkLog.log("error: " + tk + " : " + computed);
						data = loadFromAsset();
					} else {
						SdkLog.log("Config#read from cache success");
					}
				} catch (Exception e1) {
					e1.printStackTrace();

					try {
						data = loadFromAsset();
						SdkLog.log("Config#read from asset success");
					} catch (Exception e2) {
						data = null;
						e2.printStackTrace();
					}
				}
			} else {
				data = loadFromAsset();
			}

			// A null data, from a failed asset read or token check, leaves every field unchanged
			// because apply ignores null.
			apply(context, data);
		}
	}

	private JSONObject loadFromAsset() {
		JSONObject result = null;

		// The source holds a groups object plus one config object per group name; the group picked
		// here decides which config is used.
		String sData = SdkCache.cache().readSecureText(configFileName, true, false);
		try {
			JSONObject obj = new JSONObject(sData);
			JSONObject groups = obj.getJSONObject("groups");
			GroupConfig cg = pickGroup(groups);
			// The group list and the chosen config are both written to the cache before the token
			// check, so the next load takes the cache path and checks the token again there.
			SdkCache.cache().cache(groupFileName, groups.toString().getBytes(), false);
			JSONObject cfgObj = obj.getJSONObject(cg.name);
			SdkCache.cache().cache(configFileName, cfgObj.toString().getBytes(), false);
			result = cfgObj.getJSONObject("data");

			String tk = cfgObj.getString("token");
			String computed = computeToken(result);
			// A mismatched token returns null; a missing group object, or no group picked, throws
			// and also returns null.
			if (!tk.equals(computed)) {
				SdkLog.log("error: " + tk + " : " + computed);
				result = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return result;
	}

	// first group whose country list contains the device country, else the default group
	private GroupConfig pickGroup(JSONObject groups) throws JSONException {
		// The "default" entry names a group rather than describing one, so it is read as a string
		// and kept out of groupMap.
		HashMap<String, GroupConfig> groupMap = new HashMap<String, GroupConfig>();
		String defKey = "";
		Iterator<String> keys = groups.keys();
		while (keys.hasNext()) {
			String key = keys.next();
			if (key.equals("default")) {
				defKey = groups.getString(key);
			} else {
				JSONObject group = groups.getJSONObject(key);
				groupMap.put(key, new GroupConfig(key, group));
			}
		}

		String cCode = SdkEnv.getCountryCode();
		SdkLog.log("config#c code: " + cCode);
		GroupConfig matchGroup = null;
		// HashMap iteration order, not JSON order, decides which group wins when several list the
		// country; with no match and no valid default name the result is null.
		Iterator<String> groupNames = groupMap.keySet().iterator();
		while (groupNames.hasNext()) {
			GroupConfig g = groupMap.get(groupNames.next());
			if (g.countries.contains(cCode)) {
				matchGroup = g;
				break;
			}
		}
		if (matchGroup == null) {
			matchGroup = groupMap.get(defKey);
		}

		if (matchGroup == null) {
			SdkLog.log("Config#no group found");
		} else {
			SdkLog.log("Config#group " + matchGroup.name);
		}

		currentGroup = matchGroup;

		return matchGroup;
	}

	final void apply(Context context, JSONObject obj) {
		if (obj != null) {
			// Defaults when absent: API version 5, publisher version 1, app id 0, uid "0".
			apiVersion = obj.optInt("v_api", 5);
			pubVersion = obj.optInt("v_pub", 1);
			appId = obj.optInt("appid", 0);
			share = obj.optString("share");
			uid = obj.optString("uid", "0");
			track = new TrackConfig(obj.optJSONObject("track"));
			payment = new PaymentConfig(obj.optJSONObject("payment"));

			JSONObject extra = obj.optJSONObject("data");
			if (extra != null) {
				dataJson = extra.toString();
			}

			// Domains are stored in reverse order: "a.com, b.com" yields b.com then a.com, each
			// trimmed.
			String domains = obj.optString("domain");
			this.domains.clear();
			if (!domains.isEmpty()) {
				String[] arr = domains.split(",");
				for (int i = arr.length - 1; i >= 0; --i) {
					this.domains.add(arr[i].trim());
				}
			}

			// Only apps not installed on the device are kept, keyed by their JSON key parsed as an
			// int; a non-numeric key throws NumberFormatException and that app is skipped.
			this.apps.clear();
			JSONObject apps = obj.optJSONObject("apps");
			if (apps != null) {
				Iterator<String> allApps = apps.keys();
				PackageManager pm = context.getPackageManager();
				while (allApps.hasNext()) {
					try {
						String appId = allApps.next();
						AppEntry app = new AppEntry();
						JSONObject appObj = apps.getJSONObject(appId);
						app.name = appObj.optString("name");
						app.summary = appObj.optString("summary");
						app.packageName = appObj.optString("package");
						app.iconUrl = appObj.optString("icon");
						app.bannerUrl = appObj.optString("banner");
						app.coverUrl = appObj.optString("cover");
						app.description = appObj.optString("desc");
						app.url = appObj.optString("url");
						app.action = appObj.optString("action");
						app.appId = appObj.optInt("appid");
						if (app.isNotInstalled(pm)) {
							this.apps.put(Integer.parseInt(appId), app);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}

			// optString returns an empty string rather than null when "more" is missing; its
			// single empty piece fails to parse and is dropped. Ids are kept only when apps holds
			// them, so installed apps never appear here.
			String more = obj.optString("more");
			this.moreAppIds.clear();
			if (more != null) {
				String[] arr = more.split(",");
				for (String g : arr) {
					String trimmed = g.trim();
					try {
						int id = Integer.parseInt(trimmed);
						if (this.apps.get(id) != null) {
							this.moreAppIds.add(id);
						}
					} catch (Exception ex) {
					}
				}
			}

			// Without an ads object, the cache settings and every placement map keep their
			// previous contents.
			JSONObject adsJobj = obj.optJSONObject("ads");
			if (adsJobj != null) {
				cache = new CacheConfig(adsJobj.optJSONObject("cache"));
				JSONObject pos = adsJobj.optJSONObject("adpos");
				adPositions.clear();
				SdkLog.log("Config#obj " + pos);
				if (pos != null) {
					Iterator<String> itr = pos.keys();
					while (itr.hasNext()) {
						String key = itr.next();
						SdkLog.log("Config#adpos " + key);
						adPositions.put(key, pos.optString(key));
					}
				}

				JSONObject blocks = adsJobj.optJSONObject("native");
				parseNative(blocks);

				blocks = adsJobj.optJSONObject("banner");
				parsePairs(blocks, bannerPlacements);

				blocks = adsJobj.optJSONObject("full");
				parsePairs(blocks, fullPlacements);

				blocks = adsJobj.optJSONObject("video");
				parsePairs(blocks, videoPlacements);
			}

			// sns is replaced only when the key is present; otherwise the earlier value stays.
			if (obj.has("sns")) {
				sns = new SnsConfig(obj.optJSONObject("sns"));
			}
		}
	}

	public final String getDataJson() {
		return (dataJson == null) ? "{}" : dataJson;
	}

	private static void parsePairs(JSONObject blocks, ConcurrentHashMap<String, ArrayList<Pair<String, String>>> out) {
		// Each placement becomes a list of (slot key, value as string) pairs; clearing first drops
		// placements absent from the new config, and readers of the concurrent map may briefly see
		// it empty.
		out.clear();
		if (blocks != null) {
			Iterator<String> keys = blocks.keys();
			while (keys.hasNext()) {
				String key = keys.next();
				JSONObject block = blocks.optJSONObject(key);
				// A block that is not an object is skipped.
				if (block == null) {
					continue;
				}
				Iterator<String> slotKeys = block.keys();
				ArrayList<Pair<String, String>> slots = new ArrayList<Pair<String, String>>();
				while (slotKeys.hasNext()) {
					String sKey = slotKeys.next();
					slots.add(new Pair<String, String>(sKey, block.optString(sKey)));
				}
				out.put(key, slots);
			}
		}
	}

	private void parseNative(JSONObject nativeBlocks) {
		nativePlacements.clear();
		if (nativeBlocks != null) {
			Iterator<String> keys = nativeBlocks.keys();
			while (keys.hasNext()) {
				String key = keys.next();
				JSONObject block = nativeBlocks.optJSONObject(key);
				if (block != null) {
					NativeConfig group = new NativeConfig();
					group.maxCount = block.optInt("max_count", 1);
					group.greenStyle = block.optInt("green_style", 0) == 1;
					group.order = block.optString("order");
					group.hide = block.optInt("hide");
					// every nested object of a native block is one slot
					Iterator<String> slots = block.keys();
					while (slots.hasNext()) {
						String slotKey = slots.next();
						JSONObject cfgObj = block.optJSONObject(slotKey);
						if (cfgObj != null) {
							NativeConfig.NativeSlot slot = new NativeConfig.NativeSlot(slotKey);
							slot.id = cfgObj.optString("id");
							slot.count = cfgObj.optInt("count");
							slot.width = cfgObj.optInt("width");
							slot.height = cfgObj.optInt("height");
							slot.slotId = cfgObj.optString("slotid");
							slot.realTime = cfgObj.optInt("real_time") == 1;
							// Timeout is given in seconds with a default of 10, giving 10000 ms;
							// small_click_rate is a percentage, so 25 becomes 0.25f. A missing
							// count is 0.
							slot.timeoutMs = cfgObj.optInt("timeout", 10) * 1000;
							slot.smallClickRate = cfgObj.optInt("small_click_rate") / 100f;
							group.slots.add(slot);
						}
					}
					nativePlacements.put(key, group);
				}
			}
		}
	}

}
