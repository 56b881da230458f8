/*
 * Stand-in for android.net.http.AndroidHttpClient, which android-all 35 no longer holds and no
 * registry serves. Only the member the SDK calls: getCompressedEntity. Compiled for the build,
 * not packaged; on a device Android's legacy Apache HTTP library supplies the real class.
 */
package android.net.http;

import android.content.ContentResolver;

import org.apache.http.entity.AbstractHttpEntity;
import org.apache.http.entity.ByteArrayEntity;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPOutputStream;

public final class AndroidHttpClient {

    private AndroidHttpClient() {
    }

    /** Gzips the bytes into an entity marked with Content-Encoding gzip. */
    public static AbstractHttpEntity getCompressedEntity(byte[] data, ContentResolver resolver) throws IOException {
        // Always gzips, ignoring resolver; Android sends small data uncompressed.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        GZIPOutputStream zipper = new GZIPOutputStream(out);
        zipper.write(data);
        zipper.close();
        ByteArrayEntity entity = new ByteArrayEntity(out.toByteArray());
        entity.setContentEncoding("gzip");
        return entity;
    }
}
