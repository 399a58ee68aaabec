/*
 * Fetches draft accordions for the current account. fetchDrafts fails at once when no account id
 * is stored. Otherwise it filters on draft and, when local drafts exist, asks only for records
 * updated after the newest of them, passing the result or error straight to the caller.
 */
package com.sylelia.feltcards.api.service;

import com.sylelia.feltcards.api.ApiCallback;
import com.sylelia.feltcards.model.BaseModel;
import com.sylelia.feltcards.model.sync.Accordion;
import com.sylelia.feltcards.ui.activity.BaseActivity;
import com.sylelia.feltcards.util.AppSettings;
import com.sylelia.feltcards.util.DateUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;

public class AccordionService extends SyncService<Accordion> {
   public AccordionService() {
      super(Accordion.class);
   }

   public void fetchDrafts(final BaseActivity context, final ApiCallback<List<Accordion>> callback) {
      final Long accountId = AppSettings.getAccountId();
      if (accountId == null) {
         callback.failure(new Exception("No Account Loaded"));
         return;
      }

      Map<String, Object> params = new HashMap<>();
      params.put("filter[draft]", true);

      // Finds the newest update time among local draft rows of this account. Null, meaning there
      // are no local drafts, leaves out the updated_at filter so every draft is fetched.
      DateTime updated = BaseModel.lastUpdated(clazz, "draft = 1 AND account = " + accountId);
      if (updated != null) {
         params.put("filter[updated_at__gt]", DateUtils.toServer(updated));
      }
      fetchAll(context, poolExecutor, params, false, false, new ApiCallback<List<Accordion>>() {
         @Override
         public void success(List<Accordion> accordions) {
            callback.success(accordions);
         }

         @Override
         public void failure(Throwable e) {
            callback.failure(e);
         }
      });
   }
}
