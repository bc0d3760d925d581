/*
 * Checks that the spools preference provider puts its node, with the prompt and WSCST defaults,
 * into the preferences service whichever of bind and activate runs first. It also checks that the
 * preferences handler's dialog shows the stored spools values and writes the typed ones back.
 */
package synetia.spools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import synetia.i18n.Messages;
import synetia.ui.pref.OpenPreferencesHandler;
import synetia.ui.pref.PreferencesService;
import synetia.ui.pref.api.IPreferenceNode;
import synetia.ui.pref.api.IPreferencesService;

import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.core.di.annotations.Execute;
import org.junit.jupiter.api.Test;

class PreferencesTest extends HostTest {

	@Test
	void theNodeIsRegisteredWhetherTheServiceBindsBeforeOrAfterActivation() {
		// Each pass uses a fresh service and provider, so a provider that registers its node in
		// only one of bind or activate fails the other pass.
		for (boolean bindFirst : new boolean[] { true, false }) {
			PreferencesService service = new PreferencesService();
			PreferenceProvider provider = new PreferenceProvider();
			if (bindFirst) {
				provider.bindPreferenceService(service);
				provider.activate();
			} else {
				provider.activate();
				provider.bindPreferenceService(service);
			}
			IPreferenceNode node = service.getNodes().get(0);
			assertEquals(List.of("synetia.spools"), service.getNodes().stream().map(IPreferenceNode::getId).toList());
			// Joining id and value and then sorting makes the check ignore the order in which the
			// node lists its preferences.
			assertEquals(List.of("synetia.spools.prompt=true", "synetia.spools.wscst="), node.getPreferences().stream()
					.map(p -> p.getId() + "=" + p.getValue()).sorted().toList());
		}
	}

	@Test
	void theDialogShowsTheStoredValuesAndStoresWhatTheUserTyped() {
		PreferencesService service = new PreferencesService();
		PreferenceProvider provider = new PreferenceProvider();
		provider.bindPreferenceService(service);
		provider.activate();
		context.set(IPreferencesService.class, service);
		preferences.putBoolean("synetia.spools.prompt", false);
		// The typed WSCST path must be stored exactly as typed, in lower case, and the stored
		// false prompt must come back unchanged after OK.
		answer("qgpl/mywscst", "OK");
		ContextInjectionFactory.invoke(new OpenPreferencesHandler(), Execute.class, context);
		assertTrue(dialog.contains(Messages.spools_pref_wscst));
		assertEquals("qgpl/mywscst", preferences.get("synetia.spools.wscst", null));
		assertEquals("false", preferences.get("synetia.spools.prompt", null));
	}
}
