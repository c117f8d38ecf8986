/*
 * Tests the profile list through the main screen and the storage layer. One test walks the whole
 * life of a pasted VLESS link, driving the real dialogs with clicks: import, selection, then
 * removal. After import it checks that the saved preference holds only sealed text. The other
 * tests call Profiles, ProxyProfile and ProfileVault directly to cover a refused link, a default
 * fingerprint and a tampered sealed value. Each test starts with AppRule.app(), and VLESS is
 * shared with UpdatesTest and XrayRouteTest.
 */
package app.cylanex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ProfilesTest {
    /**
     * Used as the pbk query value. Its 43 characters are the length of 32 bytes in unpadded
     * base64.
     */
    static final String KEY = "A".repeat(43);
    /**
     * The fragment after # becomes the profile name, which the tests below look up as "Рабочий".
     */
    static final String VLESS = "vless://0b7e0d6c-5b5b-4a4a-9c9c-1d1d1d1d1d1d@venus.web.telegram.org:443"
            + "?security=reality&pbk=" + KEY + "&sid=ab12&type=tcp#Рабочий";

    @Test
    public void pastedLinkIsImportedSealedSelectedAndRemoved() throws Exception {
        Application app = AppRule.app();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        android.view.View root = activity.getWindow().getDecorView();
        AppRule.find(root, "Профиль:").performClick();
        AppRule.dialogView("Добавить профиль").performClick();
        ((EditText) AppRule.find(org.robolectric.shadows.ShadowDialog.getLatestDialog()
                .getWindow().getDecorView(), "vless://")).setText(VLESS);
        AppRule.dialogView("Импортировать").performClick();
        // Import finishes off the click's thread, so the test polls the latest toast instead of
        // reading it once.
        AppRule.await("import done", () -> "Импортировано профилей: 1".equals(ShadowToast.getTextOfLatestToast()));

        String stored = Prefs.get(app).getString("profiles_v1", "");
        // The list is stored under profiles_v1 as one sealed string with a gcm1. prefix. Opening
        // it must give the host back, while the raw stored text must not contain it.
        assertTrue(stored.startsWith("gcm1."));
        assertTrue(ProfileVault.open(stored).contains("venus.web.telegram.org"));
        assertFalse(stored.contains("venus"));

        AppRule.find(root, "Профиль:").performClick();
        AppRule.dialogView("Рабочий").performClick();
        assertEquals("Рабочий", Profiles.selected(app).name);

        AppRule.find(root, "Профиль:").performClick();
        AppRule.dialogView("Удалить").performClick();
        assertTrue(Profiles.list(app).stream().noneMatch(entry -> entry.name.equals("Рабочий")));
        // Removing the selected profile makes Profiles.STANDARD the selection again.
        assertEquals(Profiles.STANDARD, Profiles.selected(app).id);
    }

    @Test
    public void badLinksAreRefusedWithTheProtocolMessage() throws Exception {
        Application app = AppRule.app();
        try {
            Profiles.importInput(app, "vless://not-a-uuid@host:443?security=reality");
            throw new AssertionError("accepted");
        } catch (IllegalArgumentException refused) {
            assertEquals("Проверьте адрес и параметры VLESS", refused.getMessage());
        }
        assertNull(Prefs.get(app).getString("profiles_v1", null));
    }

    @Test
    public void realityLinkWithAnEmptyFingerprintGetsTheDefault() throws Exception {
        AppRule.app();
        // An empty fp= value must be treated like a missing one, giving "chrome" in
        // realitySettings.fingerprint.
        assertEquals("chrome", ProxyProfile.parse(VLESS.replace("&type=tcp", "&type=tcp&fp=")).outbound
                .getJSONObject("streamSettings").getJSONObject("realitySettings").getString("fingerprint"));
    }

    @Test
    public void alteredSealedValueIsNotOpened() throws Exception {
        AppRule.app();
        String sealed = ProfileVault.seal("[]");
        // Changes only the character before the last one, keeping the last. For example, a value
        // ending in "xA=" would become "xB=", and opening it must then throw a
        // GeneralSecurityException.
        char last = sealed.charAt(sealed.length() - 2);
        String altered = sealed.substring(0, sealed.length() - 2) + (last == 'A' ? 'B' : 'A')
                + sealed.charAt(sealed.length() - 1);
        try {
            ProfileVault.open(altered);
            throw new AssertionError("opened");
        } catch (java.security.GeneralSecurityException refused) {
            // expected: the GCM tag no longer matches
        }
        // The untouched value still opens, so the failure above comes from the change alone.
        assertEquals("[]", ProfileVault.open(sealed));
    }
}
