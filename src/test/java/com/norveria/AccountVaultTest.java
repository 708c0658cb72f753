/*
 * Checks the saved-account store two ways: through the activity, whose calls to the engine are
 * recorded by EngineStandIn so the test can read back each JSON list and selection it was sent,
 * and directly on AndroidAccountVault, whose file on disk is read and then altered. The activity
 * test relies on every save or removal sending exactly one more nativeAccountList call. For that
 * reason list(n) waits on the call count rather than on content.
 */
package com.norveria;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.norveria.stubs.EngineStandIn;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AccountVaultTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** The accounts array of the n-th list the engine received, once it has arrived. */
    private static JSONArray list(int n) throws Exception {
        // The count must reach n before reading, because the vault works off the calling thread; n
        // is 1-based, so entry n - 1 is read, and a list sent with available false fails the test
        // here.
        Host.await(() -> EngineStandIn.received("nativeAccountList").size() >= n);
        JSONObject root = new JSONObject(
                (String) EngineStandIn.received("nativeAccountList").get(n - 1)[0]);
        assertTrue(root.getBoolean("available"));
        return root.getJSONArray("accounts");
    }

    @Test
    public void engineSavesSelectsAndRemovesAccounts() throws Exception {
        // Clears calls recorded by earlier tests so that list(2) really means the second list of
        // this test.
        EngineStandIn.clear();
        ActivityController<NorveRia> controller = Robolectric.buildActivity(NorveRia.class).setup();
        NorveRia activity = controller.get();
        activity.saveAccount("alice", "senha-alice");
        activity.saveAccount("bob", "senha-bob");
        // Two saves produce two lists, and the second one holds both accounts in the order they
        // were saved.
        JSONArray accounts = list(2);
        assertEquals(2, accounts.length());
        assertEquals("alice", accounts.getJSONObject(0).getString("label"));
        assertEquals("bob", accounts.getJSONObject(1).getString("label"));
        String alice = accounts.getJSONObject(0).getString("id");
        String bob = accounts.getJSONObject(1).getString("id");
        // Each id must be 32 lowercase hex characters, which is 16 bytes hex-encoded.
        assertTrue(alice.matches("[0-9a-f]{32}") && bob.matches("[0-9a-f]{32}"));

        // Selecting by id hands the engine the label and password as a pair, not the id.
        activity.selectSavedAccount(alice);
        Host.await(() -> EngineStandIn.received("nativeAccountSelected").size() == 1);
        assertArrayEquals(new Object[] {"alice", "senha-alice"},
                EngineStandIn.received("nativeAccountSelected").get(0));

        activity.removeSavedAccount(bob);
        // The removal sends the third list, with only alice left and her id unchanged.
        accounts = list(3);
        assertEquals(1, accounts.length());
        assertEquals(alice, accounts.getJSONObject(0).getString("id"));

        // An id of the right shape that matches no account is answered with an error code instead
        // of a selection.
        activity.selectSavedAccount("0123456789abcdef0123456789abcdef");
        Host.await(() -> EngineStandIn.received("nativeAccountError").size() == 1);
        assertEquals("VAULT_ACCOUNT_NOT_FOUND", EngineStandIn.received("nativeAccountError").get(0)[0]);

        // Saving with an empty password still sends a fourth list, but that list holds only alice,
        // so carol was not stored.
        activity.saveAccount("carol", "");
        accounts = list(4);
        assertEquals(1, accounts.length());
        assertEquals("alice", accounts.getJSONObject(0).getString("label"));
        controller.pause().stop().destroy();
    }

    @Test
    public void vaultFileIsSealedDurableAndRefusedOnceAltered() throws Exception {
        // Every new AndroidAccountVault reads the same file under the no-backup directory, so a
        // second instance finding the account shows that it came from disk.
        String id = new AndroidAccountVault(app).save("alice", "senha-alice");
        File store = new File(app.getNoBackupFilesDir(), "akiyama_account_vault/accounts.akv");
        byte[] sealed = Files.readAllBytes(store.toPath());
        // ISO-8859-1 maps each byte to exactly one char, so the search runs over the raw bytes;
        // neither the password nor the label may appear in them.
        assertFalse(new String(sealed, StandardCharsets.ISO_8859_1).contains("senha-alice"));
        assertFalse(new String(sealed, StandardCharsets.ISO_8859_1).contains("alice"));

        assertArrayEquals(new String[] {"alice", "senha-alice"}, new AndroidAccountVault(app).select(id));

        // Flipping the lowest bit of the last byte changes the file by a single bit, and the vault
        // must then refuse the whole file: it reports unavailable, lists "[]" and returns null
        // from save.
        sealed[sealed.length - 1] ^= 1;
        Files.write(store.toPath(), sealed);
        AndroidAccountVault altered = new AndroidAccountVault(app);
        assertFalse(altered.available());
        assertEquals("[]", altered.listJson());
        assertNull(altered.save("bob", "senha-bob"));
        // The refused save must leave the altered bytes as they were rather than write a new file
        // over them.
        assertArrayEquals(sealed, Files.readAllBytes(store.toPath()));
    }
}
