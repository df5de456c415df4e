package host;

import android.Manifest;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.io.File;

/**
 * Sets up what the phone gives the app and Robolectric lacks: the storage provider behind the
 * system pickers, the MediaStore image index and the servers, over folders under target/host.
 * Called by the start and by the tests before the app's screens open.
 */
public class Host {
    public static final File ROOT = new File("target/host").getAbsoluteFile();
    public static final File STORAGE = new File(ROOT, "storage");
    public static final File MEDIA = new File(ROOT, "media");
    public static final File SITE = new File(ROOT, "site");

    public static void install() throws Exception {
        STORAGE.mkdirs();
        MEDIA.mkdirs();
        SITE.mkdirs();
        StorageProvider.sRoot = STORAGE;
        ProviderInfo storage = new ProviderInfo();
        storage.authority = StorageProvider.AUTHORITY;
        storage.exported = true;
        storage.grantUriPermissions = true;
        storage.readPermission = Manifest.permission.MANAGE_DOCUMENTS;
        storage.writePermission = Manifest.permission.MANAGE_DOCUMENTS;
        Robolectric.buildContentProvider(StorageProvider.class).create(storage);
        // Listed as a documents provider, as the phone's is, so DocumentsContract knows its URIs.
        ResolveInfo documentsProvider = new ResolveInfo();
        documentsProvider.providerInfo = storage;
        Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(DocumentsContract.PROVIDER_INTERFACE), documentsProvider);
        MediaProvider.sRoot = MEDIA;
        ProviderInfo media = new ProviderInfo();
        media.authority = MediaStore.AUTHORITY;
        Robolectric.buildContentProvider(MediaProvider.class).create(media);
        Servers.start(SITE);
    }
}
