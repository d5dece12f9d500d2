/*
 * Serializable rule for a card scheme. It holds a matching regex, the Directive API to use, a map
 * of disclaimer icon URLs, the signature screen type, a notification and a blocked flag. Apart
 * from setRegex, the fields have no setters here and are only read through getters.
 */
package com.fenvevo.merchant.serverdriven.model;

import android.content.Context;

import com.fenvevo.merchant.util.BitmapUtils;

import java.io.Serializable;
import java.util.Map;

public class CardScheme implements Serializable {
   private String regex;
   private Directive.Api api;
   private Map<String, String> disclaimerIcon;
   private SignatureData.Type signatureScreenType;
   private Notification notification;
   private boolean blocked;

   public Directive.Api getApi() {
      return api;
   }

   public Map<String, String> getDisclaimerIcon() {
      return disclaimerIcon;
   }

   /**
    * Delegates to BitmapUtils to choose one URL from the disclaimerIcon map for the given
    * context's screen configuration.
    */
   public String getIconUrl(Context context) {
      return BitmapUtils.getImageUrlForScreenConfiguration(context, this.disclaimerIcon);
   }

   public Notification getNotification() {
      return notification;
   }

   public String getRegex() {
      return regex;
   }

   public SignatureData.Type getSignatureScreenType() {
      return signatureScreenType;
   }

   public boolean isBlocked() {
      return blocked;
   }

   @Override
   public String toString() {
      return "CardScheme{"
              + "regex=" + regex
              + "', api=" + api
              + "', disclaimerIcon=" + disclaimerIcon
              + ", signatureScreenType=" + signatureScreenType
              + ", notification=" + notification
              + ", blocked=" + blocked
              + '}';
   }

   /**
    * Package-private, so only classes in this model package can replace the regex.
    */
   void setRegex(String regex) {
      this.regex = regex;
   }
}
