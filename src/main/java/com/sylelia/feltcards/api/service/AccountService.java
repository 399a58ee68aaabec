/*
 * Refreshes the stored Account from the server. The one-argument fetch uses a plain ApiCallback.
 */
package com.sylelia.feltcards.api.service;

import android.content.Context;

import com.sylelia.feltcards.api.ApiCallback;
import com.sylelia.feltcards.model.Account;

public class AccountService extends BaseService<Account> {
   public AccountService() {
      super(Account.class);
   }

   public void fetch(Context context) {
      fetch(context, new ApiCallback<>());
   }
   public void fetch(Context context, ApiCallback<Account> callback) {
      // When no local account exists, nothing is fetched and the callback is never called.
      Account account = Account.getAccount();
      if (account == null)
         return;
      fetch(context, account.id, false, callback);
   }
}
