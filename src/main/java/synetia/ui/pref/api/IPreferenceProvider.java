package synetia.ui.pref.api;

/**
 * A component that contributes preference nodes to the {@link IPreferencesService}.
 */
public interface IPreferenceProvider {
}
