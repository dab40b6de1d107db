/*
 * Routes named analytics events to registered providers according to a JSON configuration.
 * parseConfig fills static tables of parameter groups, request templates, per-provider parameter
 * lists and per-event routes, and expands "&group" aliases. configure and putParam fill a static
 * map of global values, which can also be mirrored to SharedPreferences. For each registered
 * provider that has a route for the event, dispatchEvent resolves "#key" placeholders, first from
 * the caller's EventParams and then from the globals, and hands that provider a VMEvent. init must
 * have run with a resolver before events are dispatched, and configure must have set the context
 * before the preference helpers are used.
 */
package com.norvenia.photolab.utils.vmanalytics;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.norvenia.photolab.utils.analytics.GoogleAnalyticsHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Аналитики. Центральный класс, который принимает события
 * и отсылает их указанным провайдерам.
 */
public class VMAnalyticManager {

    /**
     * Static tables filled by parseConfig; constructing the manager replaces them with new empty
     * maps.
     */
    private static HashMap<String, Route> paramGroups;
    private static HashMap<String, Provider> providerConfigs;
    private static HashMap<String, Route> requests;

	private static Map<String, IVMAnalyticProvider> providers;
	private HashMap<String, EventDescription> eventDescriptions;

    /**
     * Fallback source for a "#key" placeholder that is missing from an event's own params. It is
     * static and public, and the constructor replaces it with an empty map.
     */
    public static HashMap<String, Object> globalParams;

	public List<Param> params;
	@SuppressLint("StaticFieldLeak")
	private static volatile VMAnalyticManager instance = null;

	/**
	 * Set by the first init call only; dispatchEvent drops events while it is null.
	 */
	private static IInitializeResolver initResolver = null;

	static String idfa = null;
	public Context context;

	private VMAnalyticManager() {
		globalParams = new HashMap<>();

		eventDescriptions = new HashMap<>();
		paramGroups = new HashMap<>();
		providerConfigs = new HashMap<>();
		requests = new HashMap<>();
		providers = new HashMap<>();
	}

	/**
	 * Creates the singleton first, then, under a lock on the resolver interface, stores the
	 * resolver and calls onInitialize on the first call only; resolvers passed later are ignored.
	 * Because getInstance runs before the resolver is stored, that first call does not trigger
	 * onIdfaNeeded.
	 */
	public static VMAnalyticManager init(IInitializeResolver resolver) {
		VMAnalyticManager instance = VMAnalyticManager.getInstance();

		synchronized (IInitializeResolver.class) {
			if (VMAnalyticManager.initResolver == null) {
				VMAnalyticManager.initResolver = resolver;

				VMAnalyticManager.initResolver.onInitialize();
			}
		}

		return instance;
	}

	/**
	 * Double-checked locking on the volatile field creates the manager once. Every call, not only
	 * the first, asks the resolver for an idfa while the stored one is null or empty.
	 */
	public static VMAnalyticManager getInstance() {
		VMAnalyticManager localInstance = instance;

		if (localInstance == null) {
			synchronized (VMAnalyticManager.class) {
				localInstance = instance;

				if (localInstance == null) {
					instance = localInstance = new VMAnalyticManager();
				}
			}
		}

		if (idfa == null || idfa.equals("")) {
			if (initResolver != null) {
				initResolver.onIdfaNeeded();
			}
		}

		return localInstance;
	}

	/**
	 * Stores the context and puts the app id and three category constants into the globals. Saved
	 * preferences are loaded into the globals only when the "storedparams" flag reads false, as it
	 * does after disableStoredParams; the flag entry itself is skipped.
	 */
	public void configure(Context context, String appId) {
		this.context = context;

		putParam("app_id", appId);
		putParam("category_ui", GoogleAnalyticsHelper.Category.UI.value);

		putParam("category_template", GoogleAnalyticsHelper.Category.TEMPLATE.value);

		putParam("category_license", GoogleAnalyticsHelper.Category.LICENSE.value);

		if (!isStoringParams()) {
			final SharedPreferences prefs = context.getSharedPreferences("VMAnalyticManager", Context.MODE_PRIVATE);
			final Map<String, ?> allPrefs = prefs.getAll();
			for (Map.Entry e : allPrefs.entrySet()) {
				if (!((String) e.getKey()).equals("storedparams")) {
					putParam((String) e.getKey(), e.getValue());
				}
			}
		}
	}

	public void terminate() {
        Log.v("VMAnalyticManager", "Terminate analytics manager");
	}

	public void registerProvider(String name, IVMAnalyticProvider provider) {
		providers.put(name, provider);
	}

	// Заменяет ссылки вида "&группа" параметрами этой группы
	private void resolveAliases(List<Param> params) {
		boolean recheck;

		// Each pass replaces the first '&' entry with that group's params appended at the end of
		// the list, then scans again, because the added params may be aliases too. For example,
		// [a=1, b=&g] with g=[c=2] becomes [a=1, c=2]. Leaving the loop right after the change
		// keeps the for-each iterator off a list that was just modified. Expects every value to be
		// non-empty and every alias to name an entry of paramGroups.
		do {
			recheck = false;
			for (Param every : params) {
				if (every.value.charAt(0) == '&') {
					String aliasName = every.value.substring(1);

					Route route = paramGroups.get(aliasName);
					List<Param> aliasParams = route.params;

					params.remove(every);

					for (Param a : aliasParams) {
						params.add(a);
					}

					recheck = true;

					break;
				}
			}

		} while (recheck);
	}

	/**
	 * Expects top-level objects param_groups, requests, providers and events, and each provider
	 * needs user, common and event_common objects. A missing required object stops the rest of
	 * parsing with a logged error, and the tables filled so far stay in place.
	 */
	public void parseConfig(String json) {
		try {
			JSONObject j = new JSONObject(json);

			JSONObject sections = j.getJSONObject("param_groups");

			Iterator iter = sections.keys();
			String key;

			// Разбираем группы параметров
			while (iter.hasNext()) {
				key = (String) iter.next();

				List<Param> params = new ArrayList<Param>();

				JSONObject section = (JSONObject) sections.get(key);
				Iterator sectionIter = section.keys();
				String sectionKey;
				while (sectionIter.hasNext()) {
					sectionKey = (String) sectionIter.next();
					params.add(new Param(sectionKey, section.getString(sectionKey)));
				}

				// Без title
				paramGroups.put(key, new Route(params, null));
			}

			// Убираем алиасы
			for (Map.Entry<String, Route> section : paramGroups.entrySet()) {
				// Groups are resolved only after all of them are read, so a group may alias one
				// that appears later in the JSON.
				resolveAliases(section.getValue().params);
			}

			// Разбираем запросы

			sections = j.getJSONObject("requests");

			iter = sections.keys();

			while (iter.hasNext()) {
				key = (String) iter.next();

				List<Param> params = new ArrayList<Param>();

				JSONObject section = (JSONObject) sections.get(key);
				Iterator sectionIter = section.keys();
				String sectionKey;
				while (sectionIter.hasNext()) {
					sectionKey = (String) sectionIter.next();
					params.add(new Param(sectionKey, section.getString(sectionKey)));
				}

				// Без title
				requests.put(key, new Route(params, null));
			}

			// Убираем алиасы
			for (Map.Entry<String, Route> section : requests.entrySet()) {
				resolveAliases(section.getValue().params);
			}

			// Разбираем провайдеры
			sections = j.getJSONObject("providers");

			iter = sections.keys();

			while (iter.hasNext()) {
				key = (String) iter.next();

				Provider provider = new Provider(key);

				// Заполняем user параметры

				JSONObject provSection = sections.getJSONObject(key);
				JSONObject userSection = provSection.getJSONObject("user");

				Iterator sectionIter = userSection.keys();
				String sectionKey;
				while (sectionIter.hasNext()) {
					sectionKey = (String) sectionIter.next();
					provider.userParams.add(new Param(sectionKey, userSection.getString(sectionKey)));
				}

				resolveAliases(provider.userParams);

				// Заполняем common параметры, которые прибавляются к
				// каждому ивенту для этого провайдера

				userSection = provSection.getJSONObject("common");

				sectionIter = userSection.keys();
				while (sectionIter.hasNext()) {
					sectionKey = (String) sectionIter.next();
					provider.commonParams.add(new Param(sectionKey, userSection.getString(sectionKey)));
				}

				resolveAliases(provider.commonParams);

				userSection = provSection.getJSONObject("event_common");

				sectionIter = userSection.keys();
				while (sectionIter.hasNext()) {
					sectionKey = (String) sectionIter.next();
					provider.eventCommonParams.add(new Param(sectionKey, userSection.getString(sectionKey)));
				}

				resolveAliases(provider.eventCommonParams);

				providerConfigs.put(key, provider);
			}

			// Разбираем описание событий

			sections = j.getJSONObject("events");

			iter = sections.keys();

			while (iter.hasNext()) {
				key = (String) iter.next();

				Map<String, Route> routesForEvent = new HashMap<>();

				JSONObject section = (JSONObject) sections.get(key);
				JSONObject sectionRoutes;

				// A route without a "params" object keeps params null. A route without a title
				// keeps title null, which dispatchEvent treats as "use the event id".
				sectionRoutes = section.getJSONObject("routes");

				Iterator sectionIter = sectionRoutes.keys();
				String routeName;
				while (sectionIter.hasNext()) {
					routeName = (String) sectionIter.next();
					String title = null;

					List<Param> params = null;

					// Ошибка в параметрах маршрута не прерывает разбор
					try {
						if (sectionRoutes.has(routeName)) {
							JSONObject p = (JSONObject) sectionRoutes.get(routeName);

							if (p.has("params")) {
								JSONObject sectionParams = p.getJSONObject("params");
								params = new ArrayList<Param>();

								Iterator paramsIter = sectionParams.keys();

								String paramKey;
								while (paramsIter.hasNext()) {
									paramKey = (String) paramsIter.next();
									params.add(new Param(paramKey, sectionParams.getString(paramKey)));
								}
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}

					// A missing title is allowed, so its exception is ignored.
					try {
						title = ((JSONObject) sectionRoutes.get(routeName)).getString("title");
					} catch (JSONException e) {
					}

					routesForEvent.put(routeName, new Route(params, title));
				}

				EventDescription description = new EventDescription(key, routesForEvent);
				eventDescriptions.put(key, description);
			}
		} catch (JSONException e) {
            Log.e("VMAnalyticManager", "Error while parsing json");
			e.printStackTrace();
		}
	}

	/**
	 * Returns null for a provider name that was never configured; dispatchEvent then sends an
	 * empty common list.
	 */
	List<Param> getCommonParams(String name) {
		Provider provider = providerConfigs.get(name);

		if (provider != null) {
		   return  provider.commonParams;
		}

		return null;
	}

	List<Param> getEventCommonParams(String name) {
		Provider provider = providerConfigs.get(name);

		if (provider != null) {
		   return  provider.eventCommonParams;
		}

		return null;
	}

	/**
	 * Empty ids are ignored. A non-empty id is stored statically, which stops further onIdfaNeeded
	 * calls from getInstance, and is put into the globals under "idfa".
	 */
	public void setIdfa(String idfa) {
		if (!idfa.equals("")) {
			VMAnalyticManager.idfa = idfa;
            Log.d("VMAnalyticManager", "idfa got. Idfa = " + VMAnalyticManager.idfa);

			putParam("idfa", VMAnalyticManager.idfa);
		}
	}

	public void sendEvent(String eventId, EventParams analyticsParams) {
		dispatchEvent(eventId, analyticsParams, false, false);
	}

	/**
	 * Notifies the resolver, then sets the global "ts" to the current time in milliseconds. For
	 * each provider with a route, the route params and the provider's event_common params become
	 * the event params, and the provider's common params become commonParams.
	 */
	public void dispatchEvent(String eventId, EventParams analyticsParams, boolean immediately, boolean important) {
        if (initResolver == null) {
            Log.e("VMAnalyticManager", "trying to send event from a non-initialized analytics lib");
            return;
        }

		initResolver.onEventSend();

		VMAnalyticManager.getInstance().putParam("ts", System.currentTimeMillis());

		EventDescription eventDesc = null;

		eventDesc = eventDescriptions.get(eventId);

		String title = null;

		// Unknown event ids are only logged. Registered providers with no route for this event
		// receive nothing.
		if (eventDesc != null) {
			for (Map.Entry<String, IVMAnalyticProvider> provider : providers.entrySet()) {
				IVMAnalyticProvider targetProvider = provider.getValue();
				String pName = provider.getKey();

				Route route = eventDesc.routes.get(pName);

				if (route != null) {
					// В этом провайдере у данного события есть маршрут
					if (route.title != null) {
						if (!route.title.equals("")) {
							title = route.title;
						}
					} else {
						title = eventId;
					}

					List<Param> paramsForEvent = new ArrayList<Param>();

					if (route.params != null) {
						// Заменим в параметрах имплементацию параметра на конкретное значение, уже содержащееся в параметрах события
						for (Param paramDesc : route.params) {
							// Only "#key" values are resolved: the key is looked up in the
							// caller's params, then in the globals, converted to a string. For
							// example, "#photo_id" with no event value but a global Long 42 yields
							// "42". Keys found in neither place are dropped, and values without
							// '#' are not copied.
							if (paramDesc.value.charAt(0) == '#') {
								// Реплейс

								String keyToFind = paramDesc.value.substring(1);
								String found = analyticsParams.get(keyToFind);

								if (found != null) {
									paramsForEvent.add(new Param(paramDesc.key, found));
								} else {
									Object globalParam = globalParams.get(keyToFind);
									if (globalParam != null) {
										paramsForEvent.add(new Param(paramDesc.key, globalParam.toString()));
									}
								}
							}
						}
					}

					List<Param> sourceCommonParams = getCommonParams(pName);
					List<Param> commonParams = new ArrayList<Param>();

					if (sourceCommonParams != null) {
						for (Param param: sourceCommonParams) {
							// Same placeholder rule as for route params, except that empty values
							// are skipped before the first character is checked.
							if (param.value.length() > 0 && param.value.charAt(0) == '#') {
								String keyToFind = param.value.substring(1);
								String found = analyticsParams.get(keyToFind);

								if (found != null) {
									commonParams.add(new Param(param.key, found));
								} else {
									Object globalParam = globalParams.get(keyToFind);
									if (globalParam != null) {
										commonParams.add(new Param(param.key, globalParam.toString()));
									}
								}
							}
						}
					}

					sourceCommonParams = getEventCommonParams(pName);
					if (sourceCommonParams != null) {
						for (Param param: sourceCommonParams) {
							if (param.value.length() > 0 && param.value.charAt(0) == '#') {
								String keyToFind = param.value.substring(1);
								String found = analyticsParams.get(keyToFind);

								if (found != null) {
									paramsForEvent.add(new Param(param.key, found));
								} else {
									Object globalParam = globalParams.get(keyToFind);
									if (globalParam != null) {
										paramsForEvent.add(new Param(param.key, globalParam.toString()));
									}
								}
							}
						}
					}

					// Each provider gets its own new VMEvent, and important and immediately are
					// passed through unchanged.
					targetProvider.send(new IVMAnalyticProvider.VMEvent(title, paramsForEvent, commonParams, important), immediately);
				}
			}
		} else {
			Log.e("VMAnalyticManager", "event " + eventId + " doesn't exist in config");
		}
	}

	/**
	 * Reads the "storedparams" flag, which defaults to true if never written; configure must have
	 * set the context first.
	 */
	public boolean isStoringParams() {
		final SharedPreferences prefs = context.getSharedPreferences("VMAnalyticManager", Context.MODE_PRIVATE);
		return prefs.getBoolean("storedparams", true);
	}

	public void disableStoredParams() {
		SharedPreferences prefs = context.getSharedPreferences("VMAnalyticManager", Context.MODE_PRIVATE);

		prefs.edit().putBoolean("storedparams", false).apply();
	}

	public VMAnalyticManager putParam(String name, Object value) {
		return putParamPersist(name, value, false);
	}

	/**
	 * Always updates the globals. When persist is true, String, Boolean, Integer, Long and Float
	 * values are also written to the same preferences file; other types stay in memory only. Saved
	 * values come back into the globals through configure.
	 */
	public VMAnalyticManager putParamPersist(String name, Object value, boolean persist) {
		globalParams.put(name, value);

		if (persist) {
			SharedPreferences prefs = context.getSharedPreferences("VMAnalyticManager", Context.MODE_PRIVATE);
			if(value instanceof String) prefs.edit().putString(name, value.toString()).apply();
			else if(value instanceof Boolean) prefs.edit().putBoolean(name, (boolean) value).apply();
			else if(value instanceof Integer) prefs.edit().putInt(name, (int) value).apply();
			else if(value instanceof Long) prefs.edit().putLong(name, (long) value).apply();
			else if(value instanceof Float) prefs.edit().putFloat(name, (float) value).apply();
		}

		return this;
	}

	public static interface IInitializeResolver {
		void onInitialize();
		void onIdfaNeeded();
		void onEventSend();
	}

	/**
	 * Immutable key/value pair; in the config, a value starting with '#' is a placeholder and one
	 * starting with '&' is a group alias.
	 */
	public static class Param {
		final String key;
		final String value;

		Param(String key, String value) {
			this.key = key;
			this.value = value;
		}

		public String toString() {
			return key + " = " + value;
		}
	}

	/**
	 * params is null for event routes without a params object, and title is null for groups and
	 * requests.
	 */
	private class Route {
		final List<Param> params;
		final String title;

		Route(List<Param> params, String title) {
			this.params = params;
			this.title = title;
		}
	}

	private static class EventDescription {
		final String name;
		Map<String, Route> routes;

		EventDescription(String name, Map<String, Route> routes) {
			this.name = name;
			this.routes = routes;
		}
	}

	/**
	 * userParams are parsed and alias-resolved, but the getters above read only commonParams and
	 * eventCommonParams.
	 */
	private class Provider {
		final String name;
		List<Param> userParams;
		final List<Param> commonParams;
		final List<Param> eventCommonParams;

		Provider(String name) {
			this.name = name;
			this.userParams = new ArrayList<Param>();
			this.commonParams = new ArrayList<Param>();
			this.eventCommonParams = new ArrayList<Param>();
		}
	}
}
