package android.support.v4.preference;

/**
 * Stand-in: the support-library PreferenceFragment this app was written against is not served.
 * It hands on to the served com.github.machinarius.preferencefragment.PreferenceFragment.
 */
public abstract class PreferenceFragment extends com.github.machinarius.preferencefragment.PreferenceFragment {
}
