/*
 * Maps a language id or the device locale to a short language code. setLanguage stores the id in
 * the static languageId shared by all instances and sets this instance's code. autoDetectLanguage
 * reads the locale from the static context, which must be set first. Instances built with a code
 * print it in angle brackets from toString.
 */
package app.engine;

import android.content.Context;

public final class LanguageSelector {
  public static Context context;
  public String code;
  public static int languageId;
  public final int mode;

  public LanguageSelector() {
    mode = 0;
  }

  public LanguageSelector(String code) {
    mode = 1;
    this.code = code;
  }

  public void setLanguage(int id) {
    languageId = id;

    if (id == 1) code = "tc";
    if (id == 2) code = "sc";
    if (id == 4) code = "jp";
    if (id == 0) code = "en";
  }

  public void autoDetectLanguage() {
    String lang = context.getResources().getConfiguration().locale.getLanguage();
    String country = context.getResources().getConfiguration().locale.getCountry();
    System.out.println("auto get locale:" + lang + ',' + country);

    // Any Chinese locale gives "tc"; only a country containing "CN" switches to "sc", and for
    // other countries such as HK languageId is left unchanged.
    if (lang.indexOf("zh") >= 0) {
      code = "tc";

      if (country.indexOf("TW") >= 0) {
        setLanguage(1);
        code = "tc";
      } else if (country.indexOf("CN") >= 0) {
        setLanguage(2);
        code = "sc";
      }
    } else {
      if (lang.indexOf("ja") >= 0) {
        setLanguage(4);
        code = "jp";
      } else {
        setLanguage(0);
        code = "en";
      }
    }
  }

  @Override
  public String toString() {
    switch (mode) {
      case 1:
        return "<" + code + ">";
      default:
        return super.toString();
    }
  }
}
