// Stand-in for a PreferencesKeys object that no DataStore release has. DataStore's own key
// functions (stringPreferencesKey and the like) compile into a JVM class of this very name with
// static methods stringKey, intKey, ..., so Kotlin can't call them from here, and this class takes
// that JVM name: its five @JvmStatic functions keep those names and build the key exactly as
// DataStore's functions do, Preferences.Key(name), so DataStore's own callers keep working.
// Only the five key types this app stores are here (double, long and byte-array keys are not).
// Preferences.Key's constructor is internal to DataStore, hence the suppression.
@file:Suppress("INVISIBLE_REFERENCE", "INVISIBLE_MEMBER")

package androidx.datastore.preferences.core

object PreferencesKeys {
    @JvmStatic fun stringKey(name: String): Preferences.Key<String> = Preferences.Key(name)
    @JvmStatic fun stringSetKey(name: String): Preferences.Key<Set<String>> = Preferences.Key(name)
    @JvmStatic fun intKey(name: String): Preferences.Key<Int> = Preferences.Key(name)
    @JvmStatic fun floatKey(name: String): Preferences.Key<Float> = Preferences.Key(name)
    @JvmStatic fun booleanKey(name: String): Preferences.Key<Boolean> = Preferences.Key(name)
}
