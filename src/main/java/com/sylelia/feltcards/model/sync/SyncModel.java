package com.sylelia.feltcards.model.sync;

import com.activeandroid.annotation.Column;
import com.activeandroid.query.Select;
import com.activeandroid.query.Update;
import com.sylelia.feltcards.api.ApiCallback;
import com.sylelia.feltcards.api.service.BaseService;
import com.sylelia.feltcards.api.service.Services;
import com.sylelia.feltcards.enums.SyncStatus;
import com.sylelia.feltcards.model.BaseModel;
import com.gustavofao.jsonapi.Annotations.Excluded;

import java.util.List;

/**
 * Base for models synced with the server, using a per-row status in needs_sync.
 */
public abstract class SyncModel extends BaseModel {

    /**
     * Not serialized. New rows start as NeedSync, so they are picked up for sync.
     */
    @Column(name = "needs_sync", index = true)
    @Excluded
    public SyncStatus needsSync = SyncStatus.NeedSync;

    /**
     * Marks the row InProgress and stores it before sending. A send that never completes leaves
     * InProgress, which resetSyncStatus turns back into NeedSync.
     */
    @Override
    public void beforeUpdate() {
        super.beforeUpdate();
        needsSync = SyncStatus.InProgress;
        save();
    }

    /**
     * The Synced mark, the server id and the save go together under the row's lock, which a load
     * takes to refresh the row: a load on another thread (a contact's load reads its addresses)
     * puts the stored row back before them or not at all, never in between.
     */
    @Override
    public void saveFromServer(BaseModel modelSrc) {
        synchronized (this) {
            needsSync = SyncStatus.Synced;
            super.saveFromServer(modelSrc);
        }
    }

    public Long save(boolean save) {
        if (save) {
            return saveOnline();
        }
        return save();
    }

    public Long saveOnline() {
        return saveOnline(true, new ApiCallback());
    }

    public Long saveOnline(ApiCallback<? extends SyncModel> callback) {
        return saveOnline(true, callback);
    }

    /**
     * Saves the row locally, marks it for sync, then sends it. The save comes first because
     * syncable() may load rows that refer to this one, and a load refreshes this object from its
     * stored row. When save is true the send runs on the shared pool executor. The returned value
     * is the local id.
     */
    public Long saveOnline(boolean save, ApiCallback<? extends SyncModel> callback) {
        Long id = save();
        boolean needsToSync = syncable();
        if (needsToSync) {
            needsSync = SyncStatus.NeedSync;
        }
        if (save) {
            Services.getSyncService(this.getClass()).sync(this, BaseService.poolExecutor, callback);
        } else {
            Services.getSyncService(this.getClass()).sync(this, callback);
        }

        return id;
    }

    /**
     * A row that was never saved only gets the flag. It is neither stored nor sent.
     */
    @Override
    public void markDelete() {
        deleted = true;

        if (getId() == null) {
            return;
        }
        saveOnline();
    }

    public static List<? extends SyncModel> fetchNeedsSync(Class<? extends SyncModel> table) {
        return new Select()
                .from(table)
                .where("needs_sync = ?", SyncStatus.NeedSync)
                .execute();
    }

    /**
     * Every row that is not Synced, including InProgress, goes back to NeedSync.
     */
    public static void resetSyncStatus(Class<? extends SyncModel> table) {
        new Update(table)
                .set("needs_sync = ?", SyncStatus.NeedSync)
                .where("needs_sync != ?", SyncStatus.Synced)
                .execute();
    }

    public void copy(SyncModel model) {
        super.copy(model);
    }

    public boolean syncable() {
        return true;
    }
}
