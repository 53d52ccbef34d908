/*
 * Generates a four-character captcha bitmap on a light gray 200x80 canvas. Each character gets its
 * own random color, skew and boldness, and four random colored lines are drawn over the text. One
 * shared instance keeps a single Random and the most recent code, so each createBitmap call
 * replaces the answer that getCode returns.
 */
package com.belvolix.cloud.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import java.util.Random;

/**
 * Image captcha. createBitmap() makes a new random code and draws it; getCode() returns the code
 * of the last bitmap (callers compare it ignoring case).
 */
public class CodeUtil {
    private static final char[] CHARS = {
            '2', '3', '4', '5', '6', '7', '8', '9',
            'a', 'b', 'c', 'd', 'e', 'f', 'g', 'h', 'j', 'k', 'm', 'n', 'p', 'q', 'r', 's', 't',
            'u', 'v', 'w', 'x', 'y', 'z',
            'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'J', 'K', 'L', 'M', 'N', 'P', 'Q', 'R', 'S',
            'T', 'U', 'V', 'W', 'X', 'Y', 'Z'
    };

    private static final int CODE_LENGTH = 4;
    private static final int WIDTH = 200;
    private static final int HEIGHT = 80;
    private static final int FONT_SIZE = 56;
    private static final int LINE_COUNT = 4;

    private static CodeUtil instance;

    private final Random random = new Random();
    private String code;

    public static synchronized CodeUtil getInstance() {
        if (instance == null) {
            instance = new CodeUtil();
        }
        return instance;
    }

    /**
     * The code is set before anything is drawn, so getCode matches this bitmap until the next
     * createBitmap call.
     */
    public Bitmap createBitmap() {
        code = createCode();
        Bitmap bitmap = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.rgb(0xee, 0xee, 0xee));

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize(FONT_SIZE);
        // With a width of 200 and 4 characters, step is 40, so character i starts between 40i+20
        // and 40i+39; the fifth slot is left as a right margin.
        int step = WIDTH / (CODE_LENGTH + 1);
        for (int i = 0; i < CODE_LENGTH; i++) {
            paint.setColor(randomColor());
            paint.setFakeBoldText(random.nextBoolean());
            paint.setTextSkewX(random.nextFloat() - 0.5f);
            float x = step * i + step / 2f + random.nextInt(step / 2);
            // The baseline is 40 + 18.67 + 0..15 - 8, so it falls between about 50.7 and 65.7 on
            // the 80-pixel height.
            float y = HEIGHT / 2f + FONT_SIZE / 3f + random.nextInt(HEIGHT / 5) - HEIGHT / 10f;
            canvas.drawText(String.valueOf(code.charAt(i)), x, y, paint);
        }

        paint.setStrokeWidth(2);
        for (int i = 0; i < LINE_COUNT; i++) {
            paint.setColor(randomColor());
            canvas.drawLine(random.nextInt(WIDTH), random.nextInt(HEIGHT),
                    random.nextInt(WIDTH), random.nextInt(HEIGHT), paint);
        }
        return bitmap;
    }

    public String getCode() {
        return code;
    }

    private String createCode() {
        StringBuilder sb = new StringBuilder(CODE_LENGTH);
        for (int i = 0; i < CODE_LENGTH; i++) {
            // nextInt(55) picks each position independently, so repeated characters are possible.
            sb.append(CHARS[random.nextInt(CHARS.length)]);
        }
        return sb.toString();
    }

    /** A fairly dark color, readable on the light background. */
    private int randomColor() {
        // Each channel stays between 0 and 159.
        return Color.rgb(random.nextInt(160), random.nextInt(160), random.nextInt(160));
    }
}
