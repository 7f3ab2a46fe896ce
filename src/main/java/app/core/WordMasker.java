/*
 * Replaces blacklisted words in text with random symbol strings of the same length. The
 * constructor loads a newline-separated list from a raw resource, and maskWords then runs a
 * case-insensitive whole-word pattern for each entry.
 */
package app.core;

import android.content.Context;
import android.content.res.Resources;

import com.welvilin.stopmotionstudio.R;

import java.io.InputStream;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WordMasker {

    String[] words;

    public WordMasker(Context context) {
        loadWords(context);
    }

    private String randomMask(int len) {
        StringBuilder sb = new StringBuilder(len);
        String ch = "!&?@#!#%&";
        Random rnd = new Random();
        for (int i = 0; i < len; i++)
            sb.append(ch.charAt(rnd.nextInt(9)));
        return sb.toString();
    }

    private void loadWords(Context ctx) {
        Resources resources = ctx.getResources();
        try {
            try (InputStream is = resources.openRawResource(R.raw.userblacklist)) {
                // The buffer is sized from available() and filled by a single read.
                byte[] buffer = new byte[is.available()];
                is.read(buffer);
                String sKeyword = new String(buffer);
                words = sKeyword.split("\n");
            }

        } catch (Exception e) {
            // On failure words stays null, and maskWords then returns its input unchanged.
            DebugLog.logException(e);
        }
    }

    public String maskWords(String inputText) {
        if (words == null || inputText == null || inputText.isEmpty())
            return inputText;

        for (String word : words) {
            // Each entry is used as regex syntax, wrapped in word boundaries.
            String maskRegExp = String.format("\\b%s\\b", word);
            Matcher m = Pattern.compile(maskRegExp, Pattern.MULTILINE | Pattern.CASE_INSENSITIVE | Pattern.DOTALL).matcher(inputText);
            if (m.find()) {
                // replaceAll uses one mask string, so every match of a word gets the same symbols.
                inputText = m.replaceAll(randomMask(word.length()));
            }
        }
        return inputText;
    }

}
