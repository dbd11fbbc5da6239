/*
 * Builds server URIs for the app's content pages and web paths. urlBase returns a developer API
 * URL from ECSDKConfig only when debug mode, the dev-API switch and a non-empty dev URL all hold,
 * and the fixed production base otherwise. uriForType adds the "comm/url" path, the optional
 * organization and token parameters, the configured product and a "type" value mapped from the
 * caller's type name.
 */
package com.dorrono.ecsdk.utils;

import android.net.Uri;

import com.dorrono.ecsdk.ECSDKConfig;

public class ECURIBuilder {
  private static final String kStringURLProductionBase = "https://webapi.dorrono.com/";

  private static String urlBase() {
    // All conditions must hold; a debug build with the dev-API switch on but an empty dev URL
    // still uses production.
    if (ECSDKConfig.getIsDebug() && ECSDKConfig.getUseDevApi() && ECSDKConfig.getDevApiURL() != null && !ECSDKConfig.getDevApiURL().isEmpty()) {
      return ECSDKConfig.getDevApiURL();
    }
    return kStringURLProductionBase;
  }

  public static Uri uriForType(String type, String powered, final String token, final Integer organizationId) {
    Uri.Builder builder = Uri.parse(urlBase()).buildUpon();
    builder.appendEncodedPath("comm/url");
    if (organizationId != null) {
      builder.appendQueryParameter("organization_id", String.valueOf(organizationId));
    }
    if (token != null) {
      builder.appendQueryParameter("token", token);
    }
    builder.appendQueryParameter("product", ECSDKConfig.getProduct());
    // Unknown type names fall to the default and get app_web, the same as "web"; a null type
    // throws NullPointerException from the string switch.
    switch (type) {
      case "share":
        return builder.appendQueryParameter("type", "app_share").build();
      case "faq":
        return builder.appendQueryParameter("type", "app_faq").build();
      case "privacy":
        return builder.appendQueryParameter("type", "app_privacy").build();
      case "humanTrafficking":
        return builder.appendQueryParameter("type", "app_human_trafficking").build();
      case "seeSomethingSaySomething":
        return builder.appendQueryParameter("type", "app_see_something_say_something").build();
      case "safety_procedures":
        return builder.appendQueryParameter("type", "app_safetyProcedures").build();
      // powered_type is added only for "airport" or "transit"; any other value, or null, leaves
      // just type=app_powered.
      case "powered":
        builder.appendQueryParameter("type", "app_powered");
        String poweredType = null;
        if (powered != null) {
          switch (powered) {
            case "airport":
              poweredType = "airport";
              break;
            case "transit":
              poweredType = "transit";
              break;
          }
        }
        if (poweredType != null) {
          builder.appendQueryParameter("powered_type", poweredType);
        }
        return builder.build();
      case "web":
      default:
        return builder.appendQueryParameter("type", "app_web").build();
    }
  }

  /**
   * Plain concatenation with no encoding: "/help" yields the base followed by "web/help", while
   * "help" yields "webhelp".
   */
  public static String buildURL(String url) {
    return urlBase() + "web" + url;
  }
}
