/*
 * Static helpers for screen-unit conversion, QR bitmap rendering, date formatting, string masking,
 * recording the OS version and comparing three-part dash-separated numeric strings. Each method is
 * independent and keeps no state of its own; saveOsVersion writes into the shared AppConfig
 * instead.
 */
package com.app.gounanzhen.Utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.text.TextUtils;

import com.app.gounanzhen.base.AppConfig;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;

public class CommonUtils {
    /**
     * 将dp转换为与之相等的px单位
     */
    public static int dpToPx(Context context, float dipValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before the int cast rounds positive results to the nearest pixel, e.g. 10dp
        // at density 1.5 gives 15.5, truncated to 15.
        return (int) (dipValue * scale + 0.5f);
    }

    /**
     * Returns null for an empty url, a negative size or an encoding failure, so callers must check
     * before using the bitmap. Blank hint strings are left out so the writer's defaults apply.
     */
    public static Bitmap createQrCode(String url, int width, int height,
                                      String characterSet, String errorCorrection, String margin, int fgColor, int bgColor) {
        //字符串内容判空
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        //宽和高>=0
        if (width < 0 || height < 0) {
            return null;
        }
        try {
            /** 1.设置二维码相关配置 */
            Hashtable<EncodeHintType, String> hst = new Hashtable<EncodeHintType, String>();
            // 字符转码格式
            if (!TextUtils.isEmpty(characterSet)) {
                hst.put(EncodeHintType.CHARACTER_SET, characterSet);
            }

            // 容错率
            if (!TextUtils.isEmpty(errorCorrection)) {
                hst.put(EncodeHintType.ERROR_CORRECTION, errorCorrection);
            }

            // 空白边距
            if (!TextUtils.isEmpty(margin)) {
                hst.put(EncodeHintType.MARGIN, margin);
            }

            /** 2.将配置参数传入到QRCodeWriter的encode方法生成BitMatrix(位矩阵)对象 */
            BitMatrix matrix = new QRCodeWriter().encode(url, BarcodeFormat.QR_CODE, width, height, hst);

            /** 3.创建像素数组,并根据BitMatrix(位矩阵)对象为数组元素赋颜色值 */
            int[] pixels = new int[width * height];
            // The pixel array is row-major, so a module at (x, y) lands at index y * width + x;
            // with width 200, (3, 2) maps to 403.
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    //该位置用于存放图片信息
                    //记录图片每个像素信息
                    if (matrix.get(x, y)) {
                        pixels[y * width + x] = fgColor;
                    } else {
                        pixels[y * width + x] = bgColor;
                    }

                }
            }
            /** 4.创建Bitmap对象,根据像素数组设置Bitmap每个像素点的颜色值,之后返回Bitmap对象 */
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            // Stride equals width because each row of the array holds exactly width pixels with no
            // padding.
            bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
            return bitmap;

        } catch (WriterException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static String formatDate(long time,String format){
       // A new formatter per call uses the default locale and time zone, so the same time can
       // print differently on devices with other settings.
       return new SimpleDateFormat(format).format(new Date(time));
    }

    /**
     * 保留前firstNum位，后面以*补足到4位
     *
     * @param str 操作字段
     * @param firstNum 第几位前面不变
     * @param secondNum  不大于firstNum时原样返回
     * @return 处理后的字符串
     */
    public static String maskString(String str,int firstNum,int secondNum){
        if(firstNum>=str.length()||firstNum<0){
            return str;
        }else{
            String sign="";
            if(firstNum>=secondNum){
                return str;
            }
            for (int i=firstNum;i<4;i++){
                sign+="*";
            }
            str=str.substring(0,firstNum)+sign;
        }
        return str;
    }

    public static void saveOsVersion(Context context) {
        // Stores the release string in the shared AppConfig field so other code can read it
        // without querying Build again.
        AppConfig.osVersion = Build.VERSION.RELEASE;
    }

    // 比较"x-y-z"格式的两个值，left不大于right时返回true
    public static boolean isDateNotAfter(String left, String right) {
        String[] leftArr = null;
        String[] rightArr = null;
        if (left != null) {
            leftArr = left.split("-");
        }
        if (right != null) {
            rightArr = right.split("-");
        }
        if (leftArr != null && rightArr != null && leftArr.length == 3 && rightArr.length == 3) {
            if (Integer.valueOf(leftArr[0]) > Integer.valueOf(rightArr[0])) {
                return false;
            } else if (Integer.valueOf(leftArr[0]).equals(Integer.valueOf(rightArr[0]))) {
                if (Integer.valueOf(leftArr[1]) > Integer.valueOf(rightArr[1])) {
                    return false;
                } else if (Integer.valueOf(leftArr[1]).equals(Integer.valueOf(rightArr[1]))) {
                    if (Integer.valueOf(leftArr[2]) > Integer.valueOf(rightArr[2])) {
                        return false;
                    }
                }
            }
            return true;
        }
        return false;
    }

}
