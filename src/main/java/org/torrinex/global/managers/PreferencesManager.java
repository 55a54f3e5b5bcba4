/*
 * Persists app state in the private SharedPreferences file "USER_PREFERENCES". Primitive and
 * string values are stored directly, string sets go through storeArray/loadArray, and lists of
 * events and models are stored as Gson JSON strings. Each add method reads the stored list,
 * creates an empty one if nothing is stored, appends the new items and writes the whole list back.
 * Clearing a list stores an empty JSON array instead of removing the key. getSharedPreference
 * falls back to the application instance when given a null Context.
 */
package org.torrinex.global.managers;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.torrinex.global.managers.events.EventManager;
import org.torrinex.global.models.GamesRequestModel;
import org.torrinex.global.models.trivia.UserTriviaQuestion;
import org.torrinex.skanwords.CustomApplication;

public class PreferencesManager {
    private static PreferencesManager sharedInstance = null;
    /**
     * Gson loses generic element types at runtime, so each stored list type is captured here as a
     * Type through an anonymous TypeToken subclass; passing a raw list class to fromJson would
     * give generic maps instead of these model classes.
     */
    private Type hintsEventsType = new TypeToken<ArrayList<HintEvent>>() {
    }.getType();
    private Type gamesRequestModelType = new TypeToken<ArrayList<GamesRequestModel>>() {
    }.getType();
    private Type userTriviaQuestionModelType = new TypeToken<List<UserTriviaQuestion>>() {
    }.getType();
    private Type eventsType = new TypeToken<ArrayList<EventManager.EventModel>>() {
    }.getType();
    private Type triviaEventsType = new TypeToken<ArrayList<TriviaEvent>>() {
    }.getType();

    /**
     * Creates the instance on the first call and returns that same instance on every later call.
     */
    public static PreferencesManager getSharedInstance() {
        if (sharedInstance == null) {
            sharedInstance = new PreferencesManager();
        }
        return sharedInstance;
    }

    /**
     * Stores a fresh HashSet built from the argument. commit() blocks until the write finishes and
     * reports success, unlike the apply() calls in the other setters.
     */
    public boolean storeArray(Set<String> array, String arrayName, Context mContext) {
        SharedPreferences prefs = mContext.getSharedPreferences("USER_PREFERENCES", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putStringSet(arrayName, new HashSet<>(array));
        return editor.commit();
    }

    /**
     * Returns null when no set has been stored under arrayName.
     */
    public Set<String> loadArray(String arrayName, Context mContext) {
        SharedPreferences prefs = mContext.getSharedPreferences("USER_PREFERENCES", Context.MODE_PRIVATE);
        return prefs.getStringSet(arrayName, null);
    }

    public void setSerializablePref(Context context, String key, Serializable pref) {
        SharedPreferences.Editor editor = getSharedPreference(context).edit();
        // A null value is stored as the JSON text "[]", so reading it back with a list Type gives
        // an empty list.
        if (pref == null) {
            editor.putString(key, "[]");

        } else {
            Gson gson = new Gson();
            String json = gson.toJson(pref);
            editor.putString(key, json);
        }
        // apply() writes asynchronously and returns nothing, so a failed write goes unreported.
        editor.apply();
    }

    /**
     * A missing key yields the default "", which Gson turns into null, so callers must handle
     * null. The Type argument decides the runtime class, and the cast to T is unchecked.
     */
    public <T> T getSerializablePref(Context context, String key, Type toClass) {
        Gson gson = new Gson();
        String json = getSharedPreference(context).getString(key, "");
        return gson.fromJson(json, toClass);
    }

    /**
     * Missing keys read as 0, and the same holds for getIntPref.
     */
    public long getLongPref(Context context, String key) {
        SharedPreferences prefs = getSharedPreference(context);
        return prefs.getLong(key, 0);
    }

    public void setLongPref(Context context, String key, long pref) {
        SharedPreferences.Editor editor = getSharedPreference(context).edit();
        editor.putLong(key, pref);
        editor.apply();
    }

    public int getIntPref(Context context, String key) {
        SharedPreferences prefs = getSharedPreference(context);
        return prefs.getInt(key, 0);
    }

    public void setIntPref(Context context, String key, int pref) {
        SharedPreferences.Editor editor = getSharedPreference(context).edit();
        editor.putInt(key, pref);
        editor.apply();
    }

    /**
     * Missing keys read as false.
     */
    public boolean getBoolPref(Context context, String key) {
        SharedPreferences prefs = getSharedPreference(context);
        return prefs.getBoolean(key, false);
    }

    public void setBoolPref(Context context, String key, boolean pref) {
        SharedPreferences.Editor editor = getSharedPreference(context).edit();
        editor.putBoolean(key, pref);
        editor.apply();
    }

    /**
     * Missing keys read as null.
     */
    public String getStringPref(Context context, String key) {
        SharedPreferences prefs = getSharedPreference(context);
        return prefs.getString(key, null);
    }

    public void setStringPref(Context context, String key, String pref) {
        SharedPreferences.Editor editor = getSharedPreference(context).edit();
        editor.putString(key, pref);
        editor.apply();
    }

    public boolean isUserInitted(Context context) {
        // Either of the two keys set to true counts; a key that was never written counts as false.
        return getBoolPref(context, "USER_INITTED_KEY") || getBoolPref(context, "USER_INIT_KEY");
    }

    public SharedPreferences getSharedPreference(Context context) {
        // Substituting the application instance lets callers without a Context still reach the
        // same "USER_PREFERENCES" file.
        if (context == null) {
            context = CustomApplication.getInstance();
            return context.getSharedPreferences("USER_PREFERENCES", Context.MODE_PRIVATE);
        }
        return context.getSharedPreferences("USER_PREFERENCES", Context.MODE_PRIVATE);
    }

    public void addHintEvent(Context context, String event, int hintsChange) {
        ArrayList<HintEvent> hintEvents = getSerializablePref(context, "HINT_EVENTS_KEY", hintsEventsType);
        if (hintEvents == null) {
            hintEvents = new ArrayList<>();
        }
        // For example, a stored list of two events becomes three, and the whole list is serialized
        // again.
        hintEvents.add(new HintEvent(event, hintsChange));
        setSerializablePref(context, "HINT_EVENTS_KEY", hintEvents);
    }

    public void addHintEvents(Context context, List<HintEvent> hintEvents) {
        ArrayList<HintEvent> storedHintEvents = getHintEvents(context);
        if (storedHintEvents == null) {
            storedHintEvents = new ArrayList<>();
        }
        // A null argument appends nothing but still rewrites the stored value, so a missing key
        // becomes "[]".
        storedHintEvents.addAll(hintEvents == null ? new ArrayList<>() : hintEvents);
        setSerializablePref(context, "HINT_EVENTS_KEY", storedHintEvents);
    }

    public ArrayList<HintEvent> getHintEvents(Context context) {
        return getSerializablePref(context, "HINT_EVENTS_KEY", hintsEventsType);
    }

    public void clearHintEvents(Context context) {
        // Writing an empty array makes getHintEvents return an empty list afterwards rather than
        // null.
        setSerializablePref(context, "HINT_EVENTS_KEY", new ArrayList<HintEvent>());
    }

    public void addGamesRequestModel(Context context, GamesRequestModel model) {
        ArrayList<GamesRequestModel> storedGamesRequestModels = getGamesRequestModels(context);
        if (storedGamesRequestModels == null) {
            storedGamesRequestModels = new ArrayList<>();
        }
        // Follows the same read, append and write cycle as addHintEvent, under the
        // "GAMES_REQUEST_MODELS" key.
        storedGamesRequestModels.add(model);
        setSerializablePref(context, "GAMES_REQUEST_MODELS", storedGamesRequestModels);
    }

    public ArrayList<GamesRequestModel> getGamesRequestModels(Context context) {
        return getSerializablePref(context, "GAMES_REQUEST_MODELS", gamesRequestModelType);
    }

    public void clearGamesRequestModels(Context context) {
        setSerializablePref(context, "GAMES_REQUEST_MODELS", new ArrayList<>());
    }

    public void saveUserTriviaQuestionModels(Context context, ArrayList<UserTriviaQuestion> models) {
        // Replaces the stored list as a whole; passing null stores "[]".
        setSerializablePref(context, "USER_TRIVIA_QUESTION_MODELS", models);
    }

    public ArrayList<UserTriviaQuestion> getUserTriviaQuestionModels(Context context) {
        return getSerializablePref(context, "USER_TRIVIA_QUESTION_MODELS", userTriviaQuestionModelType);
    }

    public void clearUserTriviaQuestionModels(Context context) {
        setSerializablePref(context, "USER_TRIVIA_QUESTION_MODELS", new ArrayList());
    }

    /**
     * The element type is decided by getListEvents from the key, so T must match the class that
     * the key implies.
     */
    public <T> void addListEvent(Context context, T event, String key) {
        ArrayList<T> events = getListEvents(context, key);
        if (events == null) {
            events = new ArrayList<>();
        }
        events.add(event);
        setSerializablePref(context, key, events);
    }

    public <T> void addListEvents(Context context, List<T> events, String key) {
        ArrayList<T> storedEvents = getListEvents(context, key);
        if (storedEvents == null) {
            storedEvents = new ArrayList<>();
        }
        // A null events list throws NullPointerException here.
        storedEvents.addAll(events);
        setSerializablePref(context, key, storedEvents);
    }

    /**
     * The key names the element type: trivia events under "TRIVIA_EVENTS_KEY", analytics events
     * under any other key.
     */
    public <T> ArrayList<T> getListEvents(Context context, String key) {
        return getSerializablePref(context, key, key.equals("TRIVIA_EVENTS_KEY") ? triviaEventsType : eventsType);
    }

    /**
     * T has no effect at runtime; the key simply ends up holding "[]".
     */
    public <T> void clearListEvents(Context context, String key) {
        setSerializablePref(context, key, new ArrayList<T>());
    }

    public static class TriviaEvent implements Serializable {
        @SerializedName("user_answer")
        int answer;
        @SerializedName("question_id")
        long id;
        boolean correct;
        private final int streak;

        public TriviaEvent(int answer, boolean correct, long id, int streak) {
            this.streak = streak;
            this.answer = answer;
            this.correct = correct;
            this.id = id;
        }
    }

    /**
     * An entry in the "HINT_EVENTS_KEY" list. Gson writes its fields as "event_name" and
     * "hints_change".
     */
    public class HintEvent implements Serializable {
        @SerializedName("event_name")
        String eventName;
        @SerializedName("hints_change")
        int hintsChange;

        public HintEvent(String eventName, int hintsChange) {
            this.eventName = eventName;
            this.hintsChange = hintsChange;
        }
    }
}
