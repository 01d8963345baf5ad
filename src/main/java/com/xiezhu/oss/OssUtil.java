/*
 * Uploads one file from a content Uri to an OSS bucket. upload picks a random object name,
 * optionally shows a loading dialog, then reads the whole file into memory and puts it on a new
 * thread. The result goes back to the UI thread, which dismisses the dialog and either passes the
 * object name to the listener or shows a failure toast.
 */
package com.xiezhu.oss;

import android.app.Activity;
import android.app.Dialog;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import com.alibaba.sdk.android.oss.OSSClient;
import com.alibaba.sdk.android.oss.common.auth.OSSPlainTextAKSKCredentialProvider;
import com.alibaba.sdk.android.oss.common.utils.IOUtils;
import com.alibaba.sdk.android.oss.model.ObjectMetadata;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.valretro.common.util.DialogUtil;
import com.valretro.common.util.HandlerUtil;

import java.io.InputStream;
import java.util.UUID;

public class OssUtil {

    /**
     * 上传文件到OSS，对象名（随机名.type）即fileId，成功后在UI线程回调；loading为true时上传中显示加载框
     */
    public static void upload(final Activity activity, final OssAuth auth, final Uri uri, final String type,
                              boolean loading, final UploadListener listener) {
        // A UUID with its dashes removed is 32 hex characters; with the dot and type png the name
        // is 36 characters long.
        final String fileId = UUID.randomUUID().toString().replace("-", "") + "." + type;
        final Dialog dialog = loading ? DialogUtil.createLoading(activity, "上传中", false, null) : null;
        if (dialog != null) {
            dialog.show();
        }
        final OSSClient client = new OSSClient(activity.getApplicationContext(), auth.endpoint,
                new OSSPlainTextAKSKCredentialProvider(auth.accessKeyId, auth.accessKeySecret));
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Set only after putObject returns, so any exception from opening, reading or
                // putting counts as a failure.
                boolean ok = false;
                try (InputStream in = activity.getContentResolver().openInputStream(uri)) {
                    ObjectMetadata metadata = new ObjectMetadata();
                    // The content type is built as image/ followed by the given type.
                    metadata.setContentType("image/" + type);
                    client.putObject(new PutObjectRequest(auth.bucket, fileId, IOUtils.readStreamAsBytesArray(in), metadata));
                    ok = true;
                } catch (Exception e) {
                    Log.e(OssUtil.class.getSimpleName(), "上传失败", e);
                }
                // Copied into a final local so the anonymous class below can read it.
                final boolean success = ok;
                HandlerUtil.updateUI(activity, new HandlerUtil.Handle() {
                    @Override
                    public void updateUI(Object... args) {
                        if (dialog != null) {
                            dialog.dismiss();
                        }
                        if (success) {
                            // The listener is called only on success; a failure shows a toast
                            // instead.
                            listener.onSuccess(fileId);
                        } else {
                            Toast.makeText(activity, "上传失败", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        }).start();
    }

    public interface UploadListener {
        void onSuccess(String fileId);
    }
}
