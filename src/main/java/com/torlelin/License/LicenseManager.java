/*
 * Tracks which licensed features are available for each server index. It keeps feature-to-session
 * maps per index in sessionsByIndex and a separate pendingSessions list for sessions added with
 * index -1. init fills index 0 with dongle-less sessions under evaluation or temporary legacy
 * licenses, and loadFloatingDefaults logs in a Hasp dongle per configured feature for indexes 0 to
 * 9. Queries such as getFeatures, isAllowed and getAgentCount read these collections, and the
 * evaluation and nodeLocked flags redirect index lookups to 0. logout releases every dongle and
 * empties both collections.
 */
package com.torlelin.License;

import Aladdin.Hasp;

import com.torlelin.image.agent.Language;
import com.torlelin.config.AgentFlags;

import imagestudio.ImageStudioApp;
import imagestudio.LicenseFeature;
import imagestudio.model.AppSettings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class LicenseManager {
	private static Logger _log = Logger.getLogger(LicenseManager.class);
	/**
	 * Eagerly created singleton; the private constructor means all callers share this one state
	 * through getInstance.
	 */
	private static LicenseManager instance = new LicenseManager();

	/**
	 * Keyed first by server index, then by the feature a session grants, so each index holds at
	 * most one session per feature and a second put for that feature replaces the first.
	 */
	HashMap<Integer, HashMap<LicenseFeature, ImageStudioHelpers>> sessionsByIndex = new HashMap<Integer, HashMap<LicenseFeature, ImageStudioHelpers>>();
	/**
	 * Sessions registered with index -1; getAllFeatures, findSession and getWebSessions see them,
	 * but per-index lookups do not.
	 */
	private ArrayList<ImageStudioHelpers> pendingSessions = new ArrayList<ImageStudioHelpers>();

	/**
	 * When non-null, login calls loginScope with this value instead of a plain login.
	 */
	String scope = null;
	/**
	 * Set by init; makes getFeatures and getSessions fall back to index 0 when the requested index
	 * has no map, and makes getAgentCount return 2.
	 */
	boolean evaluation = false;
	boolean nodeLocked = false;
	int nodeLockCount = 0;

	public boolean active = false;

	public static LicenseManager getInstance() {
		return instance;
	}

	private LicenseManager() {
	}

	/**
	 * Resolves the index, then collects the feature of each session stored there. Example: with
	 * evaluation on and only index 0 populated, getFeatures(3) returns index 0's features. An
	 * index with no map yields an empty set rather than null.
	 */
	public final HashSet<LicenseFeature> getFeatures(int index) {
		if (evaluation && sessionsByIndex.get(index) == null) {
			index = 0;
		}

		if (nodeLocked) {
			index = 0;
		}

		HashMap<LicenseFeature, ImageStudioHelpers> sessions = sessionsByIndex.get(index);
		
		if (sessions == null) {
			return new HashSet<LicenseFeature>();
		}
		
		HashSet<LicenseFeature> retSet = new HashSet<LicenseFeature>();
		
		for (ImageStudioHelpers session : sessions.values()) {
			retSet.add(session.app);
		}
		
		return retSet;
	}	

	/**
	 * Uses the same index resolution as getFeatures, but stores an empty map for a missing index,
	 * so the caller gets the live map and later lookups see its changes.
	 */
	public final HashMap<LicenseFeature, ImageStudioHelpers> getSessions(int index) {
		if (evaluation && sessionsByIndex.get(index) == null) {
			index = 0;
		}

		if (nodeLocked) {
			index = 0;
		}
		
		if (!sessionsByIndex.containsKey(index)) {
			sessionsByIndex.put(index, new HashMap<LicenseFeature, ImageStudioHelpers>());
		}

		return sessionsByIndex.get(index);
	}

	/**
	 * Linear scan of the pending list only; returns the first match or null.
	 */
	private ImageStudioHelpers findSession(LicenseFeature feature) {
		ImageStudioHelpers result = null;
		for (ImageStudioHelpers session : pendingSessions) {
			if (session.app.equals(feature)) {
				result = session;
				break;
			}
		}
		return result;
	}

	/**
	 * For three feature pairs (q to c, r to d, o to j), moves the first matching pending session
	 * and the index-0 session to the second feature. Each is removed, relabelled and re-added so
	 * it ends up under its new key. At index 0 the re-add replaces any session already holding the
	 * target feature and logs out its dongle.
	 */
	public final void resetSpecialSessions() {
		ImageStudioHelpers session = findSession(LicenseFeature.q);
		if (session != null) {
			pendingSessions.remove(session);

			if (session != null){
				session.app = LicenseFeature.c;
				
				addSession(session, -1);
			}
		}
		// The entry must be removed before app changes, because the map is keyed by app and
		// changing it in place would leave the session under the old key.
		if (sessionsByIndex.get(0).containsKey(LicenseFeature.q)) {
			session = sessionsByIndex.get(0).remove(LicenseFeature.q);

			if (session != null){
				session.app = LicenseFeature.c;
			
				addSession(session, 0);
			}
		}

		session = findSession(LicenseFeature.r);
		if (session != null) {
			pendingSessions.remove(session);

			if (session != null){
				session.app = LicenseFeature.d;
				
				addSession(session, -1);
			}

		}
		if (sessionsByIndex.get(0).containsKey(LicenseFeature.r)) {
			session = sessionsByIndex.get(0).remove(LicenseFeature.r);

			if (session != null){
				session.app = LicenseFeature.d;
				
				addSession(session, 0);
			}
		}

		session = findSession(LicenseFeature.o);
		if (session != null) {
			pendingSessions.remove(session);

			if (session != null){
				session.app = LicenseFeature.j;
				
				addSession(session, -1);
			}
		}
		if (sessionsByIndex.get(0).containsKey(LicenseFeature.o)){
			session = sessionsByIndex.get(0).remove(LicenseFeature.o);

			if (session != null){
				session.app = LicenseFeature.j;
			
				addSession(session, 0);
			}
		}

	}

	/**
	 * Index -1 appends to pendingSessions with no duplicate check. Any other index puts the
	 * session into that index's map, creating the map if needed. A displaced session for the same
	 * feature has its dongle logged out; one without a dongle is simply dropped.
	 */
	public final void addSession(ImageStudioHelpers session, int index) {
		if (index == -1) {
			pendingSessions.add(session);
			return;
		}

		HashMap<LicenseFeature, ImageStudioHelpers> sessions;

		sessions = sessionsByIndex.get(index);

		if (sessions == null) {
			sessions = new HashMap<LicenseFeature, ImageStudioHelpers>();

			sessionsByIndex.put(index, sessions);
		}

		ImageStudioHelpers oldSession = sessions.put(session.app, session);
		if (oldSession != null && oldSession.dongle != null) {
			oldSession.dongle.logout();
		}
	}

	/**
	 * Union of features across every index map plus the pending list.
	 */
	public final HashSet<LicenseFeature> getAllFeatures() {
		HashSet<LicenseFeature> result = new HashSet<LicenseFeature>();

		for (HashMap<LicenseFeature, ImageStudioHelpers> map : sessionsByIndex.values()) {
			for (ImageStudioHelpers session : map.values()) {
				result.add(session.app);
			}
		}

		for (ImageStudioHelpers session : pendingSessions) {
			result.add(session.app);
		}

		return result;
	}

	/**
	 * A null feature needs no license and always passes. Index -1 checks the union from
	 * getAllFeatures; any other index goes through getFeatures with its evaluation and node-lock
	 * redirection.
	 */
	public final boolean isAllowed(LicenseFeature feature, int index) {
		if (feature == null) {
			return true;
		} else if (index == -1) { // take the union of all sessions
			return getAllFeatures().contains(feature);
		} else { // regular check
			return getFeatures(index).contains(feature);
		}
	}

	/**
	 * Logs out each dongle before clearing, since the maps hold the only references this class
	 * keeps to them.
	 */
	public final void logout() {
		for (HashMap<LicenseFeature, ImageStudioHelpers> map : sessionsByIndex.values()) {
			for (ImageStudioHelpers session : map.values()) {
				if (session.dongle != null) {
					session.dongle.logout();
				}
			}
		}

		sessionsByIndex.clear();

		for (ImageStudioHelpers session : pendingSessions) {
			if (session.dongle != null) {
				session.dongle.logout();
			}
		}

		pendingSessions.clear();
	}

	/**
	 * Checks in order: the add-on flag gives 1, evaluation gives 2 and node lock gives
	 * nodeLockCount. Otherwise it scans indexes 9 down to 0 and returns one past the highest index
	 * with a non-empty map. Example: sessions at indexes 0 and 3 give 4, even if indexes 1 and 2
	 * are empty.
	 */
	public final int getAgentCount() {
		if (AgentFlags.uftAddon) {
			_log.info("Using uft version and the agent count is 1");
			return 1;
		}
		if (evaluation) {
			_log.info("Using evaluation version and the agent count is 2");
			return 2;
		}
		if (nodeLocked) {
			_log.info("Using node lock license and the agent count is " + nodeLockCount);
			return nodeLockCount;
		}

		int index = 0;

		for (int i = 9; i >= 0; --i) {
			if (sessionsByIndex.containsKey(i) && sessionsByIndex.get(i).values().size() > 0) {
				index = i + 1;

				break;
			}
		}

		return Math.max(index, 1); // handle limit corner case of no dongles
	}

	/**
	 * Looks only in pendingSessions; sessions of feature w stored under an index are not returned.
	 */
	public final List<ImageStudioHelpers> getWebSessions() {
		ArrayList<ImageStudioHelpers> result = new ArrayList<ImageStudioHelpers>();

		for (ImageStudioHelpers session : pendingSessions) {
			if (session.app.equals(LicenseFeature.w)) {
				result.add(session);
			}
		}

		return result;
	}

	/**
	 * Registers dongle-less sessions at index 0. The first block runs when LicenseManager2 reports
	 * the legacy license active and either expired or with license code 1.
	 */
	public final void init() {
		if (LicenseManager2.getInstance().isLegacyActive() && (LicenseManager2.getInstance().isExpired() || 
		  LicenseManager2.getInstance().getLicenseCode() == 1)) {
			evaluation = true;

			addSession(new ImageStudioHelpers(LicenseFeature.c, null), 0);
			addSession(new ImageStudioHelpers(LicenseFeature.d, null), 0);

			addSession(new ImageStudioHelpers(LicenseFeature.e, null), 0);
			addSession(new ImageStudioHelpers(LicenseFeature.j, null), 0);

			addSession(new ImageStudioHelpers(LicenseFeature.h, null), 0);
			addSession(new ImageStudioHelpers(LicenseFeature.g, null), 0);
			addSession(new ImageStudioHelpers(LicenseFeature.s, null), 0);
			addSession(new ImageStudioHelpers(LicenseFeature.t, null), 0);
			
			addSession(new ImageStudioHelpers(LicenseFeature.i, null), 0);
		}
		
		// Evaluated independently of the block above, so both can run; overlapping features then
		// replace their index-0 entries by key.
		String licenseType = LicenseManager2.getInstance().getProperties().getProperty("licenseType");

		// Requires all three: the application allows temporary licenses, the legacy license is
		// active, and licenseType is exactly "temporary" or "evaluation".
		boolean enableTemporaryLicense = ImageStudioApp.temporaryLicenseAllowed && LicenseManager2.getInstance().isLegacyActive() && ("temporary".equals(licenseType) || "evaluation".equals(licenseType));

		if (enableTemporaryLicense) {
			addSession(new ImageStudioHelpers(LicenseFeature.c, null), 0);

			addSession(new ImageStudioHelpers(LicenseFeature.d, null), 0);

			addSession(new ImageStudioHelpers(LicenseFeature.j, null), 0);

			addSession(new ImageStudioHelpers(LicenseFeature.p, null), 0);
		}
	}

	/**
	 * Index 0 reads the key floating.defaults, and indexes 1 to 9 read floating.defaults.N. Each
	 * listed feature gets a new Hasp built from its haspFeature, and only sessions whose login
	 * succeeds are stored at that index. Example: a value listing two features under
	 * floating.defaults.2 tries two logins and adds the successful ones to index 2.
	 */
	public final void loadFloatingDefaults() {
		for (int i = 0; i < 10; ++i) {
			String key = "floating.defaults." + i;

			if (i == 0) {
				key = "floating.defaults";
			}

			String defaultsStr = AppSettings.getInstance().getValue(key);

			HashSet<LicenseFeature> defaults = parseFeatures(defaultsStr);

			for (LicenseFeature feature : defaults) {
				ImageStudioHelpers session = new ImageStudioHelpers(feature, new Hasp(feature.haspFeature));

				if (login(session.dongle)) {
					addSession(session, i);
				}
			}
		}
	}

	/**
	 * Upper-case codes that isLanguageAllowed lets through when LicenseFeature.h is allowed.
	 */
	private static String[] languageKeys = { "LANG_JPN", "LANG_CHS", "LANG_CHT", "LANG_KRN", "LANG_THA" };
	private static Map<Language, LicenseFeature> languageToFeature = new HashMap<Language, LicenseFeature>();

	static {
		languageToFeature.put(Language.LANG_GER, LicenseFeature.x);
		languageToFeature.put(Language.LANG_FRE, LicenseFeature.y);
		languageToFeature.put(Language.LANG_ITA, LicenseFeature.z);
		languageToFeature.put(Language.LANG_TUR, LicenseFeature.A);
		
		languageToFeature.put(Language.LANG_CHT, LicenseFeature.B);
		languageToFeature.put(Language.LANG_CHS, LicenseFeature.C);
		languageToFeature.put(Language.LANG_JPN, LicenseFeature.D);
	}

	/**
	 * Null or English in any case always passes. A code found in languageKeys passes if
	 * LicenseFeature.h is allowed. Any other code, or a listed code without h, falls back to
	 * LicenseFeature.i. Example: "lang_jpn" is upper-cased, matches LANG_JPN, and is checked
	 * against h and then i.
	 */
	public final boolean isLanguageAllowed(String language, int serverNum) {
		if (language == null || "LANG_ENG".equalsIgnoreCase(language)) {
			return true;
		}

		language = language.toUpperCase();

		boolean found = false;
		
		for (String key : languageKeys) {
			if (key.equals(language)) {
				found = true;

				break;
			}
		}

		if (found && isAllowed(LicenseFeature.h, serverNum)) {
			return true;
		}

		return isAllowed(LicenseFeature.i, serverNum);
	}

	/**
	 * Reads scope from the shared instance; both branches pass the same embedded string and return
	 * the dongle's own login result.
	 */
	public static boolean login(Hasp dongle) {
		if (instance.scope != null) {
			return dongle.loginScope(instance.scope, "MPug3leuekSpbl0GLhRAXKOXxNHMYPnYXpSfsYSyZEvknT6HeB7KTIwpkSgrBHtwBY0GfE0JwHY+PGiTGYLeC6+loP653j2pwi2BmpQGM0eDceI3hPX8nxX0WOeaTDCN6nvfHaYIQ4xDKLJOcS2Fv269C+OeBkrbyEiueVQIIXx4iJlk2pNoP7Ig2g01dTo842DvtDwfTTRiDTfcQIo21wI9WYr/dXGg6tfjK8Am3tAAvfuQxnyPPJHBxyYjBmZJjh83GP/iPIuIpR1UwJkxgUjeOb0uT/nbzwO7bFFZc3nyQjvDneFRxxAjVaRQ8gnpP9FxfWAhZO8r09zhUZxjZotdnkKXk5du02/3dOitsg5GfN+q+K+fj9Nt4EgM4+2v2Dj9dc0QvdhZm3SNdjYzqCFm92Ji7T1cOmtGV7+FzLJTyR0RoraJztngZb4BvPedZAEa8zq9RIWstPcf2XA5BmUWHkJUIj92jEzktUu4/YxmlNQWpiGcUz8Q7rdTH3mjuSvFtcCoyY8p84NnMDOWJTFRYDYSf1wLC6ZHWhNlVBOgTzfRRIn71+N4aD93SOprQYSCe8HClAEzQJDwCxGeplxcHC8gGmm19D5ZJO/r4Bds3Vfhgjp5XgLXOImfIrtL6WIfAAc5QW3vnRqpMkvUiHlpGic2W83nq+ZAkrjs3LunpSLvWJnngYWC4/WgtS5e5vFEyjZaoKjizua8RwzyBsykM5GjakVvPNkqVJdc4CeOjtD5He5Sf8aL/CaQ62GaKGt9NEtLRXD0UCZhhT+SYVMaV2//LTtfcqcSk2wAH4e39j5IRc1rst8R3U/3HeNQRhLiBRBnL9l6qyQLTVdkWhZ368+femW1KyMLFIt9cFhJexr/Ab/6PJWz8eKp91cbs4FmGUD1PtigB+UEN6KFa/z2U5nNup55Blp1v7hkHos=");
		}

		return dongle.login("MPug3leuekSpbl0GLhRAXKOXxNHMYPnYXpSfsYSyZEvknT6HeB7KTIwpkSgrBHtwBY0GfE0JwHY+PGiTGYLeC6+loP653j2pwi2BmpQGM0eDceI3hPX8nxX0WOeaTDCN6nvfHaYIQ4xDKLJOcS2Fv269C+OeBkrbyEiueVQIIXx4iJlk2pNoP7Ig2g01dTo842DvtDwfTTRiDTfcQIo21wI9WYr/dXGg6tfjK8Am3tAAvfuQxnyPPJHBxyYjBmZJjh83GP/iPIuIpR1UwJkxgUjeOb0uT/nbzwO7bFFZc3nyQjvDneFRxxAjVaRQ8gnpP9FxfWAhZO8r09zhUZxjZotdnkKXk5du02/3dOitsg5GfN+q+K+fj9Nt4EgM4+2v2Dj9dc0QvdhZm3SNdjYzqCFm92Ji7T1cOmtGV7+FzLJTyR0RoraJztngZb4BvPedZAEa8zq9RIWstPcf2XA5BmUWHkJUIj92jEzktUu4/YxmlNQWpiGcUz8Q7rdTH3mjuSvFtcCoyY8p84NnMDOWJTFRYDYSf1wLC6ZHWhNlVBOgTzfRRIn71+N4aD93SOprQYSCe8HClAEzQJDwCxGeplxcHC8gGmm19D5ZJO/r4Bds3Vfhgjp5XgLXOImfIrtL6WIfAAc5QW3vnRqpMkvUiHlpGic2W83nq+ZAkrjs3LunpSLvWJnngYWC4/WgtS5e5vFEyjZaoKjizua8RwzyBsykM5GjakVvPNkqVJdc4CeOjtD5He5Sf8aL/CaQ62GaKGt9NEtLRXD0UCZhhT+SYVMaV2//LTtfcqcSk2wAH4e39j5IRc1rst8R3U/3HeNQRhLiBRBnL9l6qyQLTVdkWhZ368+femW1KyMLFIt9cFhJexr/Ab/6PJWz8eKp91cbs4FmGUD1PtigB+UEN6KFa/z2U5nNup55Blp1v7hkHos=");
	}

	/**
	 * Builds a new list on each call, with the same nine features that init's first block
	 * registers, in a different order.
	 */
	public static List<LicenseFeature> getDefaultFeatures() {
		List<LicenseFeature> result = new ArrayList<LicenseFeature>();

		result.add(LicenseFeature.c);
		result.add(LicenseFeature.d);
		result.add(LicenseFeature.j);
		
		result.add(LicenseFeature.e);
		
		result.add(LicenseFeature.h);
		result.add(LicenseFeature.i);
		result.add(LicenseFeature.g);
		result.add(LicenseFeature.s);
		result.add(LicenseFeature.t);
		
		return result;
	}

	/**
	 * A null input yields an empty set, and duplicate names collapse in the set. Only the blank
	 * check trims, so each element reaches valueOf as written and must match an enum name exactly;
	 * names that fail are logged and skipped without stopping the parse.
	 */
	static HashSet<LicenseFeature> parseFeatures(String listChanges) {
		if (listChanges == null) {
			return new HashSet<LicenseFeature>();
		}

		String[] elements = listChanges.split(",");

		HashSet<LicenseFeature> result = new HashSet<LicenseFeature>();
		
		for (String element : elements) {
			try {
				if (!element.trim().isEmpty()) {
					result.add(LicenseFeature.valueOf(element));
				}
			} catch (Exception e) {
				_log.error("Failed to process value: " + element);
			}
		}

		return result;
	}
}
