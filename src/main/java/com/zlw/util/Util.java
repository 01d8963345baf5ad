/*
 * Static helpers for a badge count, bitmap loading, map navigation and a package check. loadBitmap
 * decodes an image file in two passes: first it reads only the dimensions, then it decodes with a
 * sample size that brings the longer side near 1280 px, and it can rotate the result to match the
 * EXIF orientation. openNativeMap builds launch intents for three map apps, keeps the installed
 * ones using isInstalled, and then shows a toast, launches the single match, or lets the user pick
 * from a list.
 */
package com.zlw.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.valretro.common.util.DialogUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class Util {
    private static final String tag = "Util";

    /**
     * A count of 0 hides the view, and anything above 99 shows as "99"; for example, 150 displays
     * "99" and 5 displays "5". Negative counts are shown as they are.
     */
    public static void showMsgCount(TextView textView, int count){
        if(count == 0)
            textView.setVisibility(View.GONE);
        else{
            //即使count是1w以上了，显示的格式也不乱
            textView.setText( "" + (count > 99 ? 99 : count) );
            textView.setVisibility(View.VISIBLE);
        }
    }

    public static Bitmap loadBitmap(String filePath, boolean adjustOritation) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // 不读入图片，只读取图片的尺寸
        options.inJustDecodeBounds = true;
        // This pass fills only outWidth and outHeight, without allocating pixels.
        BitmapFactory.decodeFile(filePath, options);
        // 原始宽度
        int originalWidth = options.outWidth;
        // 原始高度
        int originalHeight = options.outHeight;
        Log.d(tag, "图片: width="+originalWidth+", height="+originalHeight);


        // 计算压缩比例
        int limit = Math.max(originalWidth, originalHeight);
        //压缩比例
        int scale = 1;
        if(limit > 1280){
            // For example, a 4000x3000 image gives limit 4000, and 4000/1280 = 3.125 rounds to a
            // sample size of 3; a 1900 px side gives 1.48, which rounds to 1, so no reduction
            // happens.
            scale = Math.round(limit / 1280f);
        }
        Log.d(tag, "压缩比例"+ scale);

        options.inSampleSize = scale;
        options.inJustDecodeBounds = false;
        // RGB_565 uses 2 bytes per pixel and has no alpha channel.
        options.inPreferredConfig = Bitmap.Config.RGB_565;//表示16位位图 565代表RGB三原色占的位数
        Bitmap loadedBitmap = BitmapFactory.decodeFile(filePath, options);

        // Without orientation correction, the sampled bitmap is returned as decoded.
        if(!adjustOritation){
            return loadedBitmap;
        }

        // 校正图片旋转
        try{
            //下面这个类就是专门用来处理旋转角度问题的
            ExifInterface exif = new ExifInterface(filePath);
            //这里本来是要返回int类型值
            //如果传入一个"ExifInterface.TAG_ORIENTATION"这个参数的话，
            //返回的就是手机预览图的方向了（如果没有这个参数返回的是手机的方向，
            //手机的方向经常是横向的）。其中int数值一般有：8，3，6，0
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
            Log.d(tag, "图片角度: "+orientation);
            int digree = 0;
            // Only the three rotation tags change the angle; undefined, normal and mirrored
            // orientations all leave it at 0.
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    digree = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    digree = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    digree = 270;
                    break;
                default:
                    digree = 0;
                    break;
            }
            //接着就是让图片开始默认旋转
            if (digree != 0) {
                Log.d(tag, "开始旋转图片, digree = "+digree);
                Matrix m = new Matrix();
                m.postRotate(digree);
                //返回真正旋转后换了方向的新图片
                Bitmap rotatedBitmap = Bitmap.createBitmap(loadedBitmap, 0, 0, loadedBitmap.getWidth(), loadedBitmap.getHeight(), m, true);
                // The unrotated source is freed, because only the copy is returned.
                loadedBitmap.recycle();
                loadedBitmap = null;
                System.gc();
                return rotatedBitmap;
            }
        }
        catch(Exception e){
            // Failures while reading EXIF or rotating are printed, and the bitmap is returned
            // without rotation.
            e.printStackTrace();
        }

        return loadedBitmap;
    }

    /**
     * 使用原生地图导航
     */
    public static void openNativeMap(final Activity context, String title, double lat, double lng) {
        // Each entry holds a display "name", the app "package" to check, and the launch "intent".
        final List<JSONObject> apps = new LinkedList<>();

        JSONObject google = new JSONObject();
        google.put("name", "谷歌地图");
        google.put("package", "com.google.android.apps.maps");
        // The label in parentheses follows the coordinates; for example, lat 31.2, lng 121.5 and
        // title "A" give "geo:0,0?q=31.2,121.5(A)".
        google.put("intent", new Intent(Intent.ACTION_VIEW,
                Uri.parse("geo:0,0?q=" + lat + "," + lng + "(" + title + ")")));
        apps.add(google);

        JSONObject baidu = new JSONObject();
        baidu.put("name", "百度地图");
        baidu.put("package", "com.baidu.BaiduMap");
        Intent baiduMapIntent = new Intent();
        // Title and coordinates are concatenated into the URI as they are.
        baiduMapIntent.setData(Uri.parse("baidumap://map/marker?location=" + lat + "," + lng + "&title=" + title + "&content=&traffic=on"));
        baidu.put("intent", baiduMapIntent);
        apps.add(baidu);

        JSONObject gaode = new JSONObject();
        gaode.put("name", "高德地图");
        gaode.put("package", "com.autonavi.minimap");
        Intent gaodeMapIntent = new Intent();
        gaodeMapIntent.setData(Uri.parse("androidamap://viewMap?sourceApplication=工程派&poiname=" + title + "&lat=" + lat + "&lon=" + lng + "&dev=0"));
        gaode.put("intent", gaodeMapIntent);
        apps.add(gaode);

        // 筛选出本地安装的地图程序
        final List<JSONObject> target = new LinkedList<>();
        // Order of the apps list is kept, so the dialog lists apps in that same order.
        for(JSONObject app : apps){
            if(Util.isInstalled(context, app.getString("package"))){
                target.add(app);
            }
        }

        // 没有可导航的应用
        if(target.isEmpty()){
            Toast.makeText(context, "请安装地图软件", Toast.LENGTH_SHORT).show();
        }
        // 只有一个可用的地图程序，直接启动
        else if(target.size() == 1){
            // With exactly one installed app, its intent starts at once and the calling activity
            // finishes.
            context.startActivity(target.get(0).getObject("intent", Intent.class));
            context.finish();
        }
        // 让用户选择打开什么地图
        else{
            // 利用列表里的app名称显示弹窗
            String[] tagetAppNames = new String[target.size()];
            for(int i=0; i<tagetAppNames.length; i++)
                tagetAppNames[i] = target.get(i).getString("name");

            // 显示让用户选择面板
            DialogUtil.list(context, "选择地图", tagetAppNames, new DialogUtil.OnListSelectListener() {
                // The listener receives the selected name, so the intent is found by matching
                // names; the three names are distinct, so the first match is the one chosen.
                @Override public void onSelect(int index, String value) {
                    for(JSONObject app : target){
                        if(app.getString("name").equals(value)){
                            context.startActivity(app.getObject("intent", Intent.class));
                            context.finish();
                            break;
                        }
                    }
                }
            });
        }
    }

    public static boolean isInstalled(Context context, String packageName){
        final PackageManager packageManager = context.getPackageManager();//获取packagemanager
        // Flag 0 lists every installed package without extra details; the result is true only for
        // an exact package-name match.
        List<PackageInfo> pinfo = packageManager.getInstalledPackages(0);//获取所有已安装程序的包信息
        List<String> pName = new ArrayList<String>();//用于存储所有已安装程序的包名
        //从pinfo中将包名字逐一取出，压入pName list中
        if(pinfo != null){
            for(int i = 0; i < pinfo.size(); i++){
                pName.add(pinfo.get(i).packageName);
            }
        }
        return pName.contains(packageName);
    }
}
