/*
 * Exposes native features to the web page through the JavaScript bridge. Each public method
 * returns a JsInvoker that the bridge runs with the WebappView, the call's JSON parameters and a
 * callback id. Invokers that answer do so through the inherited returnData with that id. The image
 * upload instead reports back later by evaluating a global JavaScript function once the upload has
 * finished. The features are sign-in and sign-out, user details, image picking with upload to
 * object storage, the version name, an image viewer, sharing and a map view.
 */
package com.zlw.webapp;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.WindowManager;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.valretro.common.activity.ActivityResultListener;
import com.valretro.common.util.DialogUtil;
import com.valretro.common.util.MobileUtil;
import com.valretro.common.util.UriUtil;
import com.valretro.common.util.VersionUtil;
import com.webapp.bridge.JsInvoker;
import com.webapp.bridge.PlusNative;
import com.webapp.core.WebappView;
import com.xiezhu.oss.OssAuth;
import com.xiezhu.oss.OssUtil;
import com.zlw.R;
import com.zlw.activity.SigninActivity;
import com.zlw.comp.ImageViewActivity;
import com.zlw.comp.MapViewActivity;
import com.zlw.util.ShareUtil;
import com.zlw.util.UserService;

import java.io.File;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

public class ZlwPlusNative extends PlusNative {

    // plus.zlw.signin(boolean closeSelf)
    public JsInvoker signin() {
        return new JsInvoker() {
            public void run(WebappView webappView, JSONObject params, String callbackId) {
                // getBooleanValue yields false when the key is absent, so by default the current
                // page stays open.
                boolean closeSelf = params.getBooleanValue("closeSelf");
                // The current session is signed out before the sign-in screen starts, so the page
                // never keeps using the old user.
                UserService.signout(webappView.getContext());

                SigninActivity.startActivity(webappView.getActivity());
                // Finishing after starting the sign-in screen removes this web page from the back
                // stack.
                if(closeSelf) {
                    webappView.getActivity().finish();
                }
            }
        };
    }

    // plus.zlw.signout()
    public JsInvoker signout() {
        return new JsInvoker() {
            public void run(WebappView webappView, JSONObject params, String callbackId) {
                // No reply is sent, so the callbackId goes unused.
                UserService.signout(webappView.getContext());
            }
        };
    }

    // plus.zlw.getUserInfo()
    public JsInvoker getUserInfo() {
        return new JsInvoker() {
            public void run(WebappView webappView, JSONObject params, String callbackId) {
                // The user id and sid are packed into one JSON object and sent back as its JSON
                // text.
                JSONObject user = new JSONObject();

                user.put("userId",UserService.getUid(webappView.getActivity()));
                user.put("sid",UserService.getSid(webappView.getActivity()));

                returnData(webappView, callbackId, user.toJSONString());
            }
        };
    }

    // plus.zlw.selectImageToOss({
    //  accessKeyId: accessKeyId, accessKeySecret: accessKeySecret, endpoint: endpoint, bucketName: bucketName
    // })
    public JsInvoker selectImageToOss() {
        return new JsInvoker() {
            public void run(WebappView webappView, JSONObject params, String callbackId) {
                // The credentials and target bucket come from the page's parameters and are
                // captured by the listeners below, which is why auth is final.
                final OssAuth auth = new OssAuth();
                auth.accessKeyId = params.getString("accessKeyId");
                auth.accessKeySecret = params.getString("accessKeySecret");
                auth.endpoint = params.getString("endpoint");
                auth.bucket = params.getString("bucketName");

                // A bottom dialog offers cancel, camera and gallery; each choice dismisses it
                // before doing its work.
                final Dialog dialog = DialogUtil.createBottomDialog(webappView.getActivity(), R.layout.lib_webapp_selectimg_dialog,
                        WindowManager.LayoutParams.WRAP_CONTENT);

                dialog.getWindow().getDecorView().getRootView().findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });

                dialog.getWindow().getDecorView().getRootView().findViewById(R.id.camera).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();

                        // The capture goes into a "tmp" folder under the external cache, created
                        // only when it is missing.
                        File tmpDir = new File(webappView.getContext().getExternalCacheDir().getAbsolutePath() + "/tmp");
                        if (!tmpDir.exists()) {
                            tmpDir.mkdirs();
                        }

                        // A UUID without hyphens plus ".tmp" gives a name of 32 hex digits and
                        // ".tmp", so captures do not overwrite each other.
                        final String fileId = UUID.randomUUID().toString().replace("-", "") + ".tmp";
                        final String filename = tmpDir.getAbsolutePath() + "/" + fileId;

                        // Once the photo is taken, the file at that path is uploaded with the type
                        // "png", whatever its ".tmp" extension.
                        MobileUtil.openCamera(webappView.getActivity(), filename, new MobileUtil.OnCameraListener() {
                            @Override
                            public void onShotted() {
                                uploadFile(webappView, auth, UriUtil.parse(filename), "png");
                            }
                        });
                    }
                });

                dialog.getWindow().getDecorView().getRootView().findViewById(R.id.gallery).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();

                        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                        // The listener is registered before the picker starts, so the picked
                        // image's Uri can be routed to it and uploaded.
                        webappView.getActivity().prepareActivityResult(new ActivityResultListener() {
                            @Override
                            public void onActivityResult(Intent data) {
                                Uri imgFileUri = data.getData();
                                uploadFile(webappView, auth, imgFileUri, "png");
                            }
                        });
                        // request code for picking an image from the gallery
                        webappView.getActivity().startActivityForResult(intent, 1024);
                    }
                });

                dialog.show();
            }
        };
    }

    /**
     * Only success is handled here: the new file id reaches the page through a global JavaScript
     * function rather than the call's callbackId.
     */
    private void uploadFile(final WebappView webappView, OssAuth auth, Uri fileUri, String typ) {
        OssUtil.upload(webappView.getActivity(), auth, fileUri, typ, true, new OssUtil.UploadListener() {
            @Override
            public void onSuccess(final String fileId) {
                // For fileId "abc" the script becomes
                // "window.plus.zlw._onSelectImageToOss('abc')".
                String js = "window.plus.zlw._onSelectImageToOss('${fileId}')".replace("${fileId}", fileId);
                webappView.evaluateJavascript(js, null);
            }
        });
    }

    // plus.zlw.getVersionName()
    public JsInvoker getVersionName() {
        return new JsInvoker() {
            public void run(WebappView webappView, JSONObject params, String callbackId) {
                String versionName = VersionUtil.getVersionName(webappView.getContext());
                // The version name is returned as a bare string, not wrapped in JSON.
                returnData(webappView, callbackId, versionName);
            }
        };
    }

    // plus.zlw.openGallery(string[] imgurlArray, int indexOfImgurl = 0)
    public JsInvoker openGallery() {
        return new JsInvoker() {
            public void run(WebappView webappView, JSONObject params, String callbackId) {
                // The images are read from "imageArray" as text and parsed with JSON.parseArray; a
                // missing "startIndex" reads as 0, so the viewer opens at the first image.
                JSONArray imageArray = JSON.parseArray(params.getString("imageArray"));
                int startIndex = params.getIntValue("startIndex");

                // Each element is copied into a String array, the form
                // ImageViewActivity.startActivity takes.
                String[] urlArray = new String[imageArray.size()];
                for(int i = 0; i < urlArray.length; ++i) {
                    urlArray[i] = imageArray.getString(i);
                }
                ImageViewActivity.startActivity(webappView.getActivity(),  urlArray, startIndex);
            }
        };
    }

    // plus.zlw.share({
    //  title: title, descr: descr, url: url, icon: icon, channel: channel
    // })
    public JsInvoker share() {
        return new JsInvoker() {
            public void run(WebappView webappView, JSONObject params, String callbackId) {
                // Every field is passed through unchanged; absent keys arrive as null.
                String title = params.getString("title");
                String descr = params.getString("descr");
                String url = params.getString("url");
                String icon = params.getString("icon");
                String channel = params.getString("channel");

                ShareUtil.share(webappView.getActivity(), title, descr, url, icon, channel);
            }
        };
    }

    // plus.zlw.openLocation({
    //  location: name, latitude: 0, longitude: 0
    // })
    public JsInvoker openLocation() {
        return new JsInvoker() {
            public void run(WebappView webappView, JSONObject params, String callbackId) {
                // The map view takes a list, so the single location is wrapped in one; missing
                // coordinates read as 0.
                List<MapViewActivity.Location> locations = new LinkedList<>();
                String name = params.getString("location");
                double latitude = params.getDoubleValue("latitude");
                double longitude = params.getDoubleValue("longitude");

                locations.add(new MapViewActivity.Location(name, latitude, longitude));
                MapViewActivity.startActivity(webappView.getActivity(), locations);
            }
        };
    }

}
