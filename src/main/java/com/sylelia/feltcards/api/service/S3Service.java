/*
 * Moves the app's card images between local files and S3 buckets: it uploads images for accordion
 * panel sides, photo panel sides, envelopes, addresses and contacts, and downloads them again from
 * the bucket and filenames stored on each model. Each image being uploaded goes through a status
 * cycle on its model. NeedSync becomes InProgress before the transfer is queued, Synced when it
 * completes, and NeedSync again on error or when the file is missing; an ObjectUploadedEvent is
 * posted at the start and whenever isS3Synced reports the model done. syncAll drives the uploads
 * on one thread pool, while the fetch methods use a second pool, reload the model by id, save it
 * and post an event. Every S3 access builds a fresh client through getS3Client, which takes the
 * region from the app config by object type or switches to another endpoint when a system property
 * is set.
 */
package com.sylelia.feltcards.api.service;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;

import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.S3ClientOptions;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.amazonaws.services.s3.model.S3Object;
import com.sylelia.feltcards.MainApplication;
import com.sylelia.feltcards.enums.SyncStatus;
import com.sylelia.feltcards.events.AddressImageGenerated;
import com.sylelia.feltcards.events.ContactImageFetched;
import com.sylelia.feltcards.events.ObjectUploadedEvent;
import com.sylelia.feltcards.model.AppConfig;
import com.sylelia.feltcards.model.BaseModel;
import com.sylelia.feltcards.model.sync.Accordion;
import com.sylelia.feltcards.model.sync.AccordionPanelSide;
import com.sylelia.feltcards.model.sync.AccordionPhotoPanelSide;
import com.sylelia.feltcards.model.sync.Address;
import com.sylelia.feltcards.model.sync.Contact;
import com.sylelia.feltcards.model.sync.Envelope;
import com.sylelia.feltcards.tools.AddressImageGenerator;
import com.sylelia.feltcards.ui.activity.BaseActivity;
import com.sylelia.feltcards.util.BitmapUtils;
import com.sylelia.feltcards.util.Callback;
import com.sylelia.feltcards.util.FileUtils;
import com.sylelia.feltcards.util.Utils;
import com.sylelia.feltcards.widgets.iml.CardImageLoader;

import java.io.File;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.greenrobot.eventbus.EventBus;

import timber.log.Timber;

/**
 * Holds no state besides the two executors; every member is static, and models are passed in or
 * loaded by id, so callers never keep an instance.
 */
public class S3Service {

    /**
     * Runs syncAll's upload pass and then the task that delivers its callback; a cached pool adds
     * a thread per concurrent task, so overlapping syncAll calls run side by side instead of
     * queueing.
     */
    private static Executor executor = Executors.newCachedThreadPool();
    /**
     * Separate pool for downloads, so fetches for panel sides, envelopes and contacts do not wait
     * behind a long upload pass on the other pool.
     */
    private static Executor fetchExecutor = Executors.newCachedThreadPool();

    /**
     * Chooses which config entry supplies the bucket region; address has no branch of its own in
     * getS3Client, so its clients fall through to US_WEST_2.
     */
    public enum ObjectType {
        envelope, accordion, contact, address
    }

    /**
     * Builds a new Cognito credentials provider on each call for a fixed identity pool, in the
     * region getS3Client chose for the bucket.
     */
    private static CognitoCachingCredentialsProvider getS3Provider(Context context, Regions region) {
        return new CognitoCachingCredentialsProvider(
                context,
                "us-west-2:00000000-0000-0000-0000-000000000000",
                region
        );
    }

    /**
     * Resolves a region name for the object type, then returns either a client for the override
     * endpoint or one backed by Cognito. Example: for accordion with bucketInfo.feltAccordion =
     * "eu-west-1", regionTypeFromString gives EU_WEST_1; if reading the field throws, the catch
     * supplies "us-east-1" and the client targets US_EAST_1.
     */
    private static AmazonS3Client getS3Client(ObjectType objectType) {
        AppConfig config = AppConfig.get();
        // Stays null for address, the one type with no branch below.
        String region = null;

        if(objectType == ObjectType.accordion) {
            try {
                // The field read sits in a try block, so any exception while reading the config,
                // such as a missing bucketInfo, picks a fixed region: US_EAST_1 for accordions,
                // US_WEST_2 for envelopes and contacts.
                region = config.bucketInfo.feltAccordion;
            } catch (Exception e) {
                region = Regions.US_EAST_1.getName();
            }
        } else if(objectType == ObjectType.envelope) {
            try {
                region = config.bucketInfo.feltEnvelope;
            } catch (Exception e) {
                region = Regions.US_WEST_2.getName();
            }
        } else if(objectType == ObjectType.contact) {
            try {
                region = config.bucketInfo.feltContact;
            } catch (Exception e) {
                region = Regions.US_WEST_2.getName();
            }
        }

        // Turns null and empty into the same empty string, which regionTypeFromString maps to
        // US_WEST_2.
        if(TextUtils.isEmpty(region)) {
            region = "";
        }

        Regions regions = regionTypeFromString(region);

        // When this system property is set, the region worked out above is ignored; only the
        // endpoint string decides where requests go.
        String url = System.getProperty("feltcards.s3.url");
        if (url != null) {
            // The object store named by the setting, in path style; fixed credentials take the
            // identity pool's place.
            AmazonS3Client client = new AmazonS3Client(new BasicAWSCredentials("felt", "felt"));
            client.setEndpoint(url);
            // Path-style access puts the bucket name in the URL path rather than the host name, so
            // one endpoint serves every bucket this class names.
            client.setS3ClientOptions(S3ClientOptions.builder().setPathStyleAccess(true).build());
            return client;
        }

        // Initializing an S3 client for Felt.
        return new AmazonS3Client(getS3Provider(MainApplication.getContext(), regions));
    }

    /**
     * Uploads everything marked as needing S3 sync on the executor, in this order: panel sides,
     * photo panel sides, envelopes, addresses, contacts. The upload methods only queue
     * TransferUtility transfers, so the callback's true means the pass finished queueing, not that
     * the files reached S3. Completion arrives later as ObjectUploadedEvent. The callback never
     * receives false.
     */
    public static void syncAll(BaseActivity activity, Callback<Boolean> callback) {
        executor.execute(() -> {
            // Each for-each evaluates its fetchNeedsS3Sync query once, when the loop starts.
            for (AccordionPanelSide panelSide: AccordionPanelSide.fetchNeedsS3Sync()) {
                S3Service.uploadPanelSide(panelSide);
            }

            // Photo panel sides come from their own query but go through the same uploadPanelSide,
            // whose instanceof check adds the two photo uploads.
            for (AccordionPanelSide panelSide: AccordionPhotoPanelSide.fetchNeedsS3Sync()) {
                S3Service.uploadPanelSide(panelSide);
            }

            for (Envelope envelope: Envelope.fetchNeedsS3Sync()) {
                S3Service.uploadEnvelope(envelope);
            }

            for (Address address: Address.fetchNeedsS3Sync()) {
                S3Service.uploadAddress(address);
            }

            for(Contact contact: Contact.fetchNeedsS3Sync()) {
                S3Service.uploadContact(contact);
            }

            // The callback goes to a new executor task and then, when an activity is given, to its
            // UI thread so it may touch views; with no activity it runs on a pool thread.
            if(callback != null) {
                executor.execute(() -> {
                    if(activity != null) {
                        activity.runOnUiThread(() -> callback.call(true));
                    } else {
                        callback.call(true);
                    }
                });
            }
        });
    }

    /**
     * Runs on the caller's thread rather than an executor, and covers the same five model types
     * whose fetchNeedsS3Sync queries syncAll reads.
     */
    public static void resetSyncStatus() {
        Envelope.resetS3SyncStatus();
        Address.resetS3SyncStatus();
        Contact.resetS3SyncStatus();
        AccordionPanelSide.resetS3SyncStatus();
        AccordionPhotoPanelSide.resetS3SyncStatus();
    }

    /**
     * Passes the runtime class so a photo side is reloaded as AccordionPhotoPanelSide and the
     * photo branch of fetchPanelSide runs; no callback is given.
     */
    public static void fetch(AccordionPanelSide panelSide) {
        fetchPanelSide(panelSide.getId(), panelSide.getClass(), null);
    }

    /**
     * Reloads the side by id on the fetch pool, downloads its images, then saves it and posts an
     * event. The callback runs on the pool thread. It gets false when the record is missing or any
     * step throws, and true otherwise; a download that yields null is skipped without notice and
     * still ends in true.
     */
    public static void fetchPanelSide(Long panelSideId, Class<? extends AccordionPanelSide> panelSideClass, Callback<Boolean> callback) {
        fetchExecutor.execute(() -> {
            try {
                // Loading by id inside the task reads the stored row as it is when the task runs,
                // not when fetch was called.
                AccordionPanelSide panelSide = BaseModel.load(panelSideClass, panelSideId);

                if (panelSide == null) {
                    if(callback != null) {
                        callback.call(false);
                    }

                    return;
                }

                // Every S3 read in this method uses the accordion region.
                ObjectType s3ObjectType = ObjectType.accordion;
                S3Object s3Object;


                // In the following statement we first store the whole design locally:
                if(panelSide.design != null) {
                    // The design must be saved first, because the merge below reads it back with
                    // loadDesign.
                    CardImageLoader.saveDesign(panelSide.design);
                    Bitmap mergedImage;
                    Bitmap design;

                    if (panelSide instanceof AccordionPhotoPanelSide) {
                        AccordionPhotoPanelSide photoPanelSide = (AccordionPhotoPanelSide) panelSide;

                        // If we have nothing for the full photo, but we have a filename, we'll download it.
                        if (Utils.isNotEmpty(photoPanelSide.fullPhotoFilename) && !FileUtils.exists(photoPanelSide.getLocalPhotoFullPath())) {
                            // The full photo is downloaded only when no local copy exists, so an
                            // existing file is never overwritten, and it is stored as-is with no
                            // merge.
                            s3Object = getObject(photoPanelSide.bucket, photoPanelSide.fullPhotoFilename, s3ObjectType);

                            if(s3Object != null) {
                                FileUtils.saveFile(photoPanelSide.getLocalPhotoFullPath(), s3Object.getObjectContent());
                            }
                        }

                        // If we have nothing for the photo, but we have a filename, we'll download it
                        if (Utils.isNotEmpty(photoPanelSide.photoFilename) && !FileUtils.exists(photoPanelSide.getLocalPhotoPath())) {
                            s3Object = getObject(photoPanelSide.bucket, photoPanelSide.photoFilename, s3ObjectType);

                            if(s3Object != null) {
                                FileUtils.saveFile(photoPanelSide.getLocalPhotoPath(), s3Object.getObjectContent());
                                // The card image is rebuilt only when the small photo was
                                // downloaded in this call; if that file was already on disk, no
                                // merge happens.
                                design = CardImageLoader.loadDesign(panelSide.design);
                                Bitmap photo  = BitmapUtils.getBitmap(photoPanelSide.getLocalPhotoPath());

                                if (photo != null) {
                                    // A photo already 800 wide goes straight to merge; any other
                                    // width, say 1200, first goes through makePhotoCard.
                                    if (photo.getWidth() != 800) {
                                        photo = BitmapUtils.makePhotoCard(photo);
                                    }

                                    mergedImage = BitmapUtils.merge(photo, design);
                                    FileUtils.saveImage(photoPanelSide.getLocalPhotoCardPath(), mergedImage);
                                    // The merged bitmap is released once written; design and photo
                                    // below are released even when decoding the photo gave null,
                                    // so none of the three outlives this block.
                                    BitmapUtils.destroy(mergedImage);
                                }



                                BitmapUtils.destroy(design);
                                BitmapUtils.destroy(photo);
                            }


                        }
                    }
                }
                // Now let's get the image file.
                if(Utils.isNotEmpty(panelSide.imageFilename)) {
                    // Unlike the photo files, the writing images are downloaded whenever a
                    // filename is set, with no check for an existing local file, and saveFile's
                    // returned path replaces the field.
                    s3Object = getObject(panelSide.bucket, panelSide.imageFilename, s3ObjectType);

                    if(s3Object != null) {
                        // Local name is the side id plus "_writing.png", e.g. side 42 gives
                        // 42_writing.png.
                        panelSide.writingImage = FileUtils.saveFile(panelSide.getId() + "_writing.png", s3Object.getObjectContent());
                    }
                }


                // Getting the writing-only image file here:
                if(Utils.isNotEmpty(panelSide.onlyWritingImageFilename)) {
                    s3Object = getObject(panelSide.bucket, panelSide.onlyWritingImageFilename, s3ObjectType);

                    if(s3Object != null) {
                        // Named with "_only_writing.png", so the two writing files of one side
                        // never share a name.
                        panelSide.onlyWritingImage = FileUtils.saveFile(panelSide.getId() + "_only_writing.png", s3Object.getObjectContent());
                    }
                }

                // Persists the paths set above before the event is posted, so a listener that
                // reloads the side sees them.
                panelSide.save();

                // Carries the side's own id, whereas uploadPanelSide posts the owning panel's id
                // under the same event type.
                EventBus.getDefault().post(new ObjectUploadedEvent(ObjectUploadedEvent.ObjectUploadedEventType.AccordionPanelSide, panelSide.id));

                if(callback != null) {
                    callback.call(true);
                }
            } catch (Exception e) {
                // Any exception, for example from a save or the merge, ends the task here;
                // getObject catches its own S3 errors, so those show up above as null objects
                // instead.
                Utils.logException(e);

                if(callback != null) {
                    callback.call(false);
                }
            }
        });
    }

    /**
     * Reloads the envelope by id on the fetch pool; there is no callback, and completion is
     * signalled only by the ObjectUploadedEvent.
     */
    public static void fetch(Envelope envelope) {
        fetchEnvelope(envelope.getId());
    }

    /**
     * Each of the five envelope images is downloaded only when its local file is missing and its
     * remote filename is set, so a second run skips files that already arrived. Example:
     * returnImage points at an existing file, and recipientImage has no file while
     * recipientImageFilename is set. Only the recipient image is fetched, saved as
     * "<id>_recipient.png", and its path stored.
     */
    private static void fetchEnvelope(Long envelopeId) {
        fetchExecutor.execute(() -> {
            try {
                Envelope envelope = BaseModel.load(Envelope.class, envelopeId);
                // A missing record ends the task silently, with no event.
                if (envelope == null) return;

                ObjectType type = ObjectType.envelope;

                if (!FileUtils.exists(envelope.returnImage) && Utils.isNotEmpty(envelope.returnImageFilename)) {
                    S3Object obj = getObject(envelope.bucket, envelope.returnImageFilename, type);
                    if (obj != null) {
                        envelope.returnImage = FileUtils.saveFile(envelope.getId() + "_return.png", obj.getObjectContent());
                    }
                }

                if (!FileUtils.exists(envelope.returnHandWritingImage) && Utils.isNotEmpty(envelope.returnHandwritingFilename)) {
                    S3Object obj = getObject(envelope.bucket, envelope.returnHandwritingFilename, type);
                    if (obj != null) {
                        envelope.returnHandWritingImage = FileUtils.saveFile(envelope.getId() + "_return_handwriting.png", obj.getObjectContent());
                    }
                }

                if (!FileUtils.exists(envelope.recipientImage) && Utils.isNotEmpty(envelope.recipientImageFilename)) {
                    S3Object obj = getObject(envelope.bucket, envelope.recipientImageFilename, type);
                    if (obj != null) {
                        envelope.recipientImage = FileUtils.saveFile(envelope.getId() + "_recipient.png", obj.getObjectContent());
                    }
                }

                if (!FileUtils.exists(envelope.recipientHandWritingImage) && Utils.isNotEmpty(envelope.recipientHandwritingFilename)) {
                    S3Object obj = getObject(envelope.bucket, envelope.recipientHandwritingFilename, type);
                    if (obj != null) {
                        envelope.recipientHandWritingImage = FileUtils.saveFile(envelope.getId() + "_recipient_handwriting.png", obj.getObjectContent());
                    }
                }

                // The remote name of the final envelope image comes from imageFilename, and its
                // local file takes the _envelope_final suffix.
                if (!FileUtils.exists(envelope.envelopeImage) && Utils.isNotEmpty(envelope.imageFilename)) {
                    S3Object obj = getObject(envelope.bucket, envelope.imageFilename, type);
                    if (obj != null) {
                        envelope.envelopeImage = FileUtils.saveFile(envelope.getId() + "_envelope_final.png", obj.getObjectContent());
                    }
                }

                // The flag is cleared even when some downloads returned null, so it marks that a
                // fetch ran to the end, not that every image arrived.
                envelope.imageDownloading = false;
                envelope.save();

                // Posted once, after all five attempts.
                EventBus.getDefault().post(new ObjectUploadedEvent(ObjectUploadedEvent.ObjectUploadedEventType.Envelope, envelope.id));
            } catch (Exception e) {
                Utils.logException(e);
            }
        });
    }

    /**
     * Downloads a contact's two images on the fetch pool when their local files are missing, saves
     * the new paths and posts ContactImageFetched with the id passed in.
     */
    public static void fetchContact(Long contactId) {
        fetchExecutor.execute(() -> {
            try {
                Contact contact = BaseModel.load(Contact.class, contactId);
                // An empty imageFilename skips the whole contact, including the raw image, even
                // though that has its own filename field.
                if (contact == null || Utils.isEmpty(contact.imageFilename)) return;

                ObjectType type = ObjectType.contact;
                if (!FileUtils.exists(contact.writingImage)) {
                    S3Object obj = getObject(contact.bucket, contact.imageFilename, type);
                    if (obj != null) {
                        // createContactFile picks the local location from the file type and
                        // returns it, unlike the id-based names used for envelopes and panel
                        // sides.
                        String path = FileUtils.createContactFile(FileUtils.ContactFileType.Writing, obj.getObjectContent());
                        contact.writingImage = path;
                    }
                }

                if (!FileUtils.exists(contact.onlyWritingImage)) {
                    // Read from rawImageFilename but stored as onlyWritingImage, the field
                    // uploadContact sends to the raw.png key.
                    S3Object obj = getObject(contact.bucket, contact.rawImageFilename, type);
                    if (obj != null) {
                        String path = FileUtils.createContactFile(FileUtils.ContactFileType.OnlyWriting, obj.getObjectContent());
                        contact.onlyWritingImage = path;
                    }
                }
                // The save happens even when neither download ran, so the event always follows a
                // save.
                contact.save();

                EventBus.getDefault().post(new ContactImageFetched(contactId));
            } catch (Exception e) {
                Utils.logException(e);
            }
        });
    }

    /**
     * Unlike the other fetches this runs on the caller's thread: loading the address and the
     * doesObjectExist checks finish before it returns, and only the file transfer is handed to
     * TransferUtility. The existence checks are network requests, so this call blocks until they
     * return.
     */
    public static void fetchAddress(Long addressId) {
        // Built with the address type, whose region resolves to US_WEST_2 unless the endpoint
        // property is set; the client is created before the null check below.
        AmazonS3Client s3Client = getS3Client(ObjectType.address);
        TransferUtility transferUtility = TransferUtility.builder()
                .context(MainApplication.getContext())
                .s3Client(s3Client)
                .build();

        if (addressId == null) {
            return;
        }

        Address address = BaseModel.load(Address.class, addressId);

        // Nothing happens when the address has no image reference or its local image file already
        // exists.
        if (address != null && address.image != null && !FileUtils.exists(address.localImage)) {
            // Same key layout uploadAddress writes to, e.g. prefix "addr" and s3KeyName "7.jpg"
            // give "addr/7.jpg".
            String key = String.format("%s/%s", address.image.prefix, address.image.s3KeyName);
            boolean objectExist = s3Client.doesObjectExist(address.image.bucket, key);
            if (!objectExist) {
                // Look for 'png' files too
                key = key.replace(".jpg", ".png");
                // Example: "addr/7.jpg" becomes "addr/7.png"; replace rewrites every ".jpg" in the
                // key, and a key without one is checked again unchanged.
                objectExist = s3Client.doesObjectExist(address.image.bucket, key);
            }

            if (objectExist) {
                // A new local path is assigned and saved before the transfer starts, so while it
                // runs localImage names a file that is not yet complete; isImageGenerated is reset
                // until AddressImageGenerator receives the address on completion.
                address.localImage = FileUtils.createAddressFile(FileUtils.FileType.Writing);
                address.isImageGenerated = false;
                address.save();

                // Posted before the download, keyed by the contact id, so listeners learn of the
                // pending image before its file exists.
                EventBus.getDefault().post(new AddressImageGenerated(address.contact_id));

                transferUtility.download(address.image.bucket, key, new File(address.localImage), new TransferListener() {
                    @Override
                    public void onStateChanged(int id, TransferState state) {
                        // Only COMPLETED is acted on; every other state reported here is ignored.
                        if(state == TransferState.COMPLETED) {
                            // Saves again, queues the address with AddressImageGenerator, then
                            // removes the finished transfer record from TransferUtility.
                            address.save();
                            AddressImageGenerator.getInstance().add(address);

                            transferUtility.deleteTransferRecord(id);
                        }
                    }

                    @Override
                    public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {

                    }

                    @Override
                    public void onError(int id, Exception ex) {
                        // A failed download is logged and its partial file removed, so a later
                        // fetch downloads it again; localImage keeps the path assigned before the
                        // transfer.
                        Utils.logException(ex);
                        new File(address.localImage).delete();
                    }
                });
            }
        }
    }

    /**
     * Returns the object for key, or for key with ".jpg" replaced by ".png", or null when neither
     * exists or any S3 call throws; the exception is only logged as a warning. Each call builds a
     * new client for the checks and another for the read. The returned object's content stream is
     * left for the caller to read.
     */
    private static S3Object getObject(String bucket, String key, ObjectType type) {
        AmazonS3Client s3Client = S3Service.getS3Client(type);

        try {
            // Fall back to the .png variant of the key if the original one is missing.
            if(s3Client.doesObjectExist(bucket, key)) {
                return S3Service.getS3Client(type).getObject(bucket, key);
            } else {
                // E.g. "prod/9/5-photo.jpg" is retried as "prod/9/5-photo.png"; a ".png" key is
                // retried unchanged.
                String _key = key.replace(".jpg", ".png");

                if(s3Client.doesObjectExist(bucket, _key)) {
                    return S3Service.getS3Client(type).getObject(bucket, _key);
                }
            }
        } catch (Exception e) {
            Timber.w(e);
        }

        // Reached both when neither key exists and after a caught exception, so callers cannot
        // tell a missing object from a failed request.
        return null;
    }

    /**
     * Maps exact region names to Regions; null, empty and any unlisted string, including
     * "us-west-2" itself, give US_WEST_2. Matching is case-sensitive, so "US-EAST-1" also takes
     * the default, and the EU Central entry matches the literal "EUCentral1".
     */
    private static Regions regionTypeFromString(String str) {
        if(Utils.isEmpty(str)) return Regions.US_WEST_2;

        switch(str) {
            case "us-west-1" : return Regions.US_WEST_1;
            case "us-east-1" : return Regions.US_EAST_1;
            case "us-east-2" : return Regions.US_EAST_2;
            case "EUCentral1" : return Regions.EU_CENTRAL_1;
            case "eu-west-1" : return Regions.EU_WEST_1;
            case "ap-northeast-1" : return Regions.AP_NORTHEAST_1;
            case "ap-northeast-2" : return Regions.AP_NORTHEAST_2;
            case "ap-southeast-1" : return Regions.AP_SOUTHEAST_1;
            case "ap-southeast-2" : return Regions.AP_SOUTHEAST_2;
            case "ap-south-1" : return Regions.AP_SOUTH_1;
            case "sa-east-1" : return Regions.SA_EAST_1;
            default: return Regions.US_WEST_2;
        }
    }

    /**
     * Queues uploads for the contact's two images, each tracked by its own status field. It runs
     * on the calling thread, which is syncAll's executor when called from there. TransferUtility
     * does the network work, and its listeners update and save the same contact instance.
     */
    public static void uploadContact(Contact contact) {
        AmazonS3Client s3Client = S3Service.getS3Client(ObjectType.contact);

        TransferUtility transferUtility = TransferUtility.builder()
                .context(MainApplication.getContext())
                .s3Client(s3Client)
                .build();

        // id and bucket are read before the null check; a contact without an id is skipped with no
        // status change.
        String id = contact.id;
        String bucket = contact.bucket;

        if(id == null) {
            return;
        }

        // Now upload the writing image
        if(!TextUtils.isEmpty(contact.writingImage)) {

            // Only NeedSync starts a transfer; an image already InProgress or Synced is left
            // alone, so a second syncAll does not queue a duplicate while the first transfer runs.
            if(contact.writingImageSyncStatus == SyncStatus.NeedSync) {
                // Marked InProgress and saved before the event, so a listener that reads the
                // contact sees the transfer as started.
                contact.writingImageSyncStatus = SyncStatus.InProgress;
                contact.save();

                EventBus.getDefault().post(new ObjectUploadedEvent(ObjectUploadedEvent.ObjectUploadedEventType.Contact, id));

                File file = new File(contact.writingImage);

                // A path that names no file puts the status back to NeedSync, so the next sync
                // tries again.
                if (file.exists()) {
                    // Fixed key per contact, e.g. id "c1" gives "prod/c1/handwritten_image.png",
                    // so each upload replaces the previous object.
                    String key = String.format("prod/%s/handwritten_image.png", id);

                    transferUtility.upload(
                            bucket,
                            key,
                            file,
                            getMetadata(key),
                            null,
                            new TransferListener() {

                                @Override
                                public void onStateChanged(int id, TransferState state) {
                                    // Inside the listener, id is the int transfer id, which
                                    // shadows the contact's String id; so the event uses
                                    // contact.id and deleteTransferRecord gets the transfer id.
                                    if(state == TransferState.COMPLETED) {
                                        contact.writingImageSyncStatus = SyncStatus.Synced;
                                        contact.save();

                                        // Checked on every completion, so the event comes only
                                        // from a callback that finds every tracked image synced;
                                        // earlier completions post nothing here.
                                        if(contact.isS3Synced()) {
                                            EventBus.getDefault().post(new ObjectUploadedEvent(ObjectUploadedEvent.ObjectUploadedEventType.Contact, contact.id));
                                        }

                                        transferUtility.deleteTransferRecord(id);
                                    }
                                }

                                @Override
                                public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {
                                }

                                @Override
                                public void onError(int id, Exception ex) {
                                    // An error returns the image to NeedSync so a later syncAll
                                    // retries it.
                                    contact.writingImageSyncStatus = SyncStatus.NeedSync;
                                    contact.save();
                                }

                            });
                } else {
                    contact.writingImageSyncStatus = SyncStatus.NeedSync;
                    contact.save();
                }
            }
        } else {
            // With no local image there is nothing to upload, so the status becomes Synced at
            // once; e.g. a contact with only a raw image is done when raw.png completes.
            contact.writingImageSyncStatus = SyncStatus.Synced;
            contact.save();

            if(contact.isS3Synced()) {
                EventBus.getDefault().post(new ObjectUploadedEvent(ObjectUploadedEvent.ObjectUploadedEventType.Contact, id));
            }
        }

        if(!TextUtils.isEmpty(contact.onlyWritingImage)) {

            if(contact.onlyWritingImageSyncStatus == SyncStatus.NeedSync) {
                contact.onlyWritingImageSyncStatus = SyncStatus.InProgress;
                contact.save();

                EventBus.getDefault().post(new ObjectUploadedEvent(ObjectUploadedEvent.ObjectUploadedEventType.Contact, id));

                File file = new File(contact.onlyWritingImage);

                if (file.exists()) {


                    // Fixed key, e.g. id "c1" gives "prod/c1/raw.png".
                    String key = String.format("prod/%s/raw.png", id);

                    transferUtility.upload(
                            bucket,
                            key,
                            file,
                            getMetadata(key),
                            null,
                            new TransferListener() {

                                @Override
                                public void onStateChanged(int id, TransferState state) {
                                    if(state == TransferState.COMPLETED) {
                                        contact.onlyWritingImageSyncStatus = SyncStatus.Synced;
                                        contact.save();

                                        if(contact.isS3Synced()) {
                                            EventBus.getDefault().post(new ObjectUploadedEvent(ObjectUploadedEvent.ObjectUploadedEventType.Contact, contact.id));
                                        }

                                        transferUtility.deleteTransferRecord(id);
                                    }
                                }

                                @Override
                                public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {
                                }

                                @Override
                                public void onError(int id, Exception ex) {
                                    contact.onlyWritingImageSyncStatus = SyncStatus.NeedSync;
                                    contact.save();
                                }

                            });
                } else {
                    contact.onlyWritingImageSyncStatus = SyncStatus.NeedSync;
                    contact.save();
                }
            }
        } else {
            contact.onlyWritingImageSyncStatus = SyncStatus.Synced;
            contact.save();

            if(contact.isS3Synced()) {
                EventBus.getDefault().post(new ObjectUploadedEvent(ObjectUploadedEvent.ObjectUploadedEventType.Contact, id));
            }
        }

    }

    /**
     * Same status cycle as uploadContact, for the address's single local image, written to the key
     * fetchAddress downloads from.
     */
    public static void uploadAddress(Address address) {
        AmazonS3Client s3Client = S3Service.getS3Client(ObjectType.address);
        TransferUtility transferUtility = TransferUtility.builder()
                .context(MainApplication.getContext())
                .s3Client(s3Client)
                .build();

        String id = address.id;

        if(id == null) {
            return;
        }

        // Reads address.image without a null check, so any address that reaches this line with an
        // id needs an image reference.
        String bucket = address.image.bucket;

        // Now upload the writing image
        if(!TextUtils.isEmpty(address.localImage)) {

            if(address.localImageSyncStatus == SyncStatus.NeedSync) {
                address.localImageSyncStatus = SyncStatus.InProgress;
                address.save();

                EventBus.getDefault().post(new ObjectUploadedEvent(ObjectUploadedEvent.ObjectUploadedEventType.Address, id));
                File file = new File(address.localImage);

                if (file.exists()) {
                    // Key is prefix/s3KeyName from the image reference, e.g. "addr/7.jpg", the
                    // same layout fetchAddress checks first.
                    String key = String.format("%s/%s", address.image.prefix, address.image.s3KeyName);

                    transferUtility.upload(
                            bucket,
                            key,
                            file,
                            getMetadata(key),
                            null,
                            new TransferListener() {

                                @Override
                                public void onStateChanged(int id, TransferState state) {
                                    if(state == TransferState.COMPLETED) {
                                        address.localImageSyncStatus = SyncStatus.Synced;
                                        // Completion saves through saveOnline, while every other
                                        // status change in this method uses save.
                                        address.saveOnline();

                                        if(address.isS3Synced()) {
                                            EventBus.getDefault().post(new ObjectUploadedEvent(ObjectUploadedEvent.ObjectUploadedEventType.Address, address.id));
                                        }

                                        transferUtility.deleteTransferRecord(id);
                                    }
                                }

                                @Override
                                public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {
                                }

                                @Override
                                public void onError(int id, Exception ex) {
                                    // An error returns the image to NeedSync so a later syncAll
                                    // retries it.
                                    address.localImageSyncStatus = SyncStatus.NeedSync;
                                    address.save();
                                }

                            });
                } else {
                    address.localImageSyncStatus = SyncStatus.NeedSync;
                    address.save();
                }
            }
        } else {
            address.localImageSyncStatus = SyncStatus.Synced;
            address.save();

            if(address.isS3Synced()) {
                EventBus.getDefault().post(new ObjectUploadedEvent(ObjectUploadedEvent.ObjectUploadedEventType.Address, id));
            }
        }
    }

    /**
     * Five images, each with its own status and key under "prod/<id>/". Each image is marked
     * Synced when its path is empty.
     */
    public static void uploadEnvelope(Envelope envelope) {
        // All five transfers share this client and TransferUtility, and every listener writes to
        // the same envelope instance.
        AmazonS3Client s3Client = S3Service.getS3Client(ObjectType.envelope);
        TransferUtility transferUtility = TransferUtility.builder()
                .context(MainApplication.getContext())
                .s3Client(s3Client)
                .build();

        String id = envelope.id;
        String bucket = envelope.bucket;

        // An envelope without an id is skipped before any status changes.
        if(id == null) {
            return;
        }


        if(!TextUtils.isEmpty(envelope.returnImage)) {

            // Same cycle as the contact images: NeedSync to InProgress here, then Synced on
            // completion or NeedSync again on error or a missing file.
            if(envelope.returnImageSyncStatus == SyncStatus.NeedSync) {
                envelope.returnImageSyncStatus = SyncStatus.InProgress;
                envelope.save();

                EventBus.getDefault().post(new ObjectUploadedEvent(ObjectUploadedEvent.ObjectUploadedEventType.Envelope, id));
                File file = new File(envelope.returnImage);

                if (file.exists()) {
                    // Fixed key per envelope, e.g. id "e5" gives "prod/e5/return.png", so a new
                    // upload replaces the old object.
                    String key = String.format("prod/%s/return.png", id);

                    transferUtility.upload(
                            bucket,
                            key,
                            file,
                            getMetadata(key),
                            null,
                            new TransferListener() {

                                @Override
                                public void onStateChanged(int id, TransferState state) {
                                    if(state == TransferState.COMPLETED) {
                                        envelope.returnImageSyncStatus = SyncStatus.Synced;
                                        envelope.save();

                                        // Checked on each completion, so the event comes from a
                                        // callback that finds isS3Synced true; completions before
                                        // that post nothing here.
                                        if(envelope.isS3Synced()) {
                                            EventBus.getDefault().post(new ObjectUploadedEvent(ObjectUploadedEvent.ObjectUploadedEventType.Envelope, envelope.id));
                                        }

                                        transferUtility.deleteTransferRecord(id);
                                    }
                                }

                                @Override
                                public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {
                                }

                                @Override
                                public void onError(int id, Exception ex) {
                                    envelope.returnImageSyncStatus = SyncStatus.NeedSync;
                                    envelope.save();
                                }

                            });
                } else {
                    envelope.returnImageSyncStatus = SyncStatus.NeedSync;
                    envelope.save();
                }
            }
        } else {
            // With no return image the status goes straight to Synced; an envelope with no images
            // at all passes through five such branches and may post the event once in each.
            envelope.returnImageSyncStatus = SyncStatus.Synced;
            envelope.save();

            if(envelope.isS3Synced()) {
                EventBus.getDefault().post(new ObjectUploadedEvent(ObjectUploadedEvent.ObjectUploadedEventType.Envelope, id));
            }
        }

        if(!TextUtils.isEmpty(envelope.returnHandWritingImage)) {

            if(envelope.returnHandWritingImageSyncStatus == SyncStatus.NeedSync) {
                envelope.returnHandWritingImageSyncStatus = SyncStatus.InProgress;
                envelope.save();

                EventBus.getDefault().post(new ObjectUploadedEvent(ObjectUploadedEvent.ObjectUploadedEventType.Envelope, id));
                File file = new File(envelope.returnHandWritingImage);

                if (file.exists()) {
                    // Hyphenated key, e.g. "prod/e5/return-handwriting.png", while fetchEnvelope
                    // names the local copy with an underscore.
                    String key = String.format("prod/%s/return-handwriting.png", id);

                    transferUtility.upload(
                            bucket,
                            key,
                            file,
                            getMetadata(key),
                            null,
                            new TransferListener() {

                                @Override
                                public void onStateChanged(int id, TransferState state) {
                                    if(state == TransferState.COMPLETED) {
                                        envelope.returnHandWritingImageSyncStatus = SyncStatus.Synced;
                                        envelope.save();

                                        if(envelope.isS3Synced()) {
                                            EventBus.getDefault().post(new ObjectUploadedEvent(ObjectUploadedEvent.ObjectUploadedEventType.Envelope, envelope.id));
                                        }

                                        transferUtility.deleteTransferRecord(id);

                                    }
                                }

                                @Override
                                public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {
                                }

                                @Override
                                public void onError(int id, Exception ex) {
                                    envelope.returnHandWritingImageSyncStatus = SyncStatus.NeedSync;
                                    envelope.save();
                                }

                            });
                } else {
                    envelope.returnHandWritingImageSyncStatus = SyncStatus.NeedSync;
                    envelope.save();
                }
            }

        } else {
            envelope.returnHandWritingImageSyncStatus = SyncStatus.Synced;
            envelope.save();

            if(envelope.isS3Synced()) {
                EventBus.getDefault().post(new ObjectUploadedEvent(ObjectUploadedEvent.ObjectUploadedEventType.Envelope, id));
            }
        }


        if(!TextUtils.isEmpty(envelope.recipientImage)) {

            if(envelope.recipientImageSyncStatus == SyncStatus.NeedSync) {
                envelope.recipientImageSyncStatus = SyncStatus.InProgress;
                envelope.save();

                EventBus.getDefault().post(new ObjectUploadedEvent(ObjectUploadedEvent.ObjectUploadedEventType.Envelope, id));
                File file = new File(envelope.recipientImage);

                if (file.exists()) {
                    // E.g. "prod/e5/recipient.png".
                    String key = String.format("prod/%s/recipient.png", id);

                    transferUtility.upload(
                            bucket,
                            key,
                            file,
                            getMetadata(key),
                            null,
                            new TransferListener() {

                                @Override
                                public void onStateChanged(int id, TransferState state) {
                                    if(state == TransferState.COMPLETED) {
                                        envelope.recipientImageSyncStatus = SyncStatus.Synced;
                                        envelope.save();

                                        if(envelope.isS3Synced()) {
                                            EventBus.getDefault().post(new ObjectUploadedEvent(ObjectUploadedEvent.ObjectUploadedEventType.Envelope, envelope.id));
                                        }

                                        transferUtility.deleteTransferRecord(id);
                                    }
                                }

                                @Override
                                public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {
                                }

                                @Override
                                public void onError(int id, Exception ex) {
                                    envelope.recipientImageSyncStatus = SyncStatus.NeedSync;
                                    envelope.save();
                                }

                            });
                } else {
                    envelope.recipientImageSyncStatus = SyncStatus.NeedSync;
                    envelope.save();
                }
            }
        } else {
            envelope.recipientImageSyncStatus = SyncStatus.Synced;
            envelope.save();

            if(envelope.isS3Synced()) {
                EventBus.getDefault().post(new ObjectUploadedEvent(ObjectUploadedEvent.ObjectUploadedEventType.Envelope, id));
            }
        }

        if(!TextUtils.isEmpty(envelope.recipientHandWritingImage)) {

            if(envelope.recipientHandWritingImageSyncStatus == SyncStatus.NeedSync) {
                envelope.recipientHandWritingImageSyncStatus = SyncStatus.InProgress;
                envelope.save();

                EventBus.getDefault().post(new ObjectUploadedEvent(ObjectUploadedEvent.ObjectUploadedEventType.Envelope, id));
                File file = new File(envelope.recipientHandWritingImage);

                if (file.exists()) {

                    // E.g. "prod/e5/recipient-handwriting.png".
                    String key = String.format("prod/%s/recipient-handwriting.png", id);

                    transferUtility.upload(
                            bucket,
                            key,
                            file,
                            getMetadata(key),
                            null,
                            new TransferListener() {

                                @Override
                                public void onStateChanged(int id, TransferState state) {
                                    if(state == TransferState.COMPLETED) {
                                        envelope.recipientHandWritingImageSyncStatus = SyncStatus.Synced;
                                        envelope.save();

                                        if(envelope.isS3Synced()) {
                                            EventBus.getDefault().post(new ObjectUploadedEvent(ObjectUploadedEvent.ObjectUploadedEventType.Envelope, envelope.id));
                                        }

                                        transferUtility.deleteTransferRecord(id);
                                    }
                                }

                                @Override
                                public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {
                                }

                                @Override
                                public void onError(int id, Exception ex) {
                                    envelope.recipientHandWritingImageSyncStatus = SyncStatus.NeedSync;
                                    envelope.save();
                                }

                            });
                } else {
                    envelope.recipientHandWritingImageSyncStatus = SyncStatus.NeedSync;
                    envelope.save();
                }
            }
        } else {
            envelope.recipientHandWritingImageSyncStatus = SyncStatus.Synced;
            envelope.save();

            if(envelope.isS3Synced()) {
                EventBus.getDefault().post(new ObjectUploadedEvent(ObjectUploadedEvent.ObjectUploadedEventType.Envelope, id));
            }
        }


        if(!TextUtils.isEmpty(envelope.envelopeImage)) {

            if(envelope.envelopeImageSyncStatus == SyncStatus.NeedSync) {
                envelope.envelopeImageSyncStatus = SyncStatus.InProgress;
                envelope.save();

                EventBus.getDefault().post(new ObjectUploadedEvent(ObjectUploadedEvent.ObjectUploadedEventType.Envelope, id));
                File file = new File(envelope.envelopeImage);

                if (file.exists()) {
                    // Uploaded as "envelope.png"; fetchEnvelope reads the remote copy through
                    // imageFilename and stores it with the _envelope_final suffix.
                    String key = String.format("prod/%s/envelope.png", id);

                    transferUtility.upload(
                            bucket,
                            key,
                            file,
                            getMetadata(key),
                            null,
                            new TransferListener() {

                                @Override
                                public void onStateChanged(int id, TransferState state) {
                                    if(state == TransferState.COMPLETED) {
                                        envelope.envelopeImageSyncStatus = SyncStatus.Synced;
                                        envelope.save();

                                        if(envelope.isS3Synced()) {
                                            EventBus.getDefault().post(new ObjectUploadedEvent(ObjectUploadedEvent.ObjectUploadedEventType.Envelope, envelope.id));
                                        }

                                        transferUtility.deleteTransferRecord(id);
                                    }
                                }

                                @Override
                                public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {
                                }

                                @Override
                                public void onError(int id, Exception ex) {
                                    envelope.envelopeImageSyncStatus = SyncStatus.NeedSync;
                                    envelope.save();
                                }

                            });
                } else {
                    envelope.envelopeImageSyncStatus = SyncStatus.NeedSync;
                    envelope.save();
                }
            }
        } else {
            envelope.envelopeImageSyncStatus = SyncStatus.Synced;
            envelope.save();

            if(envelope.isS3Synced()) {
                EventBus.getDefault().post(new ObjectUploadedEvent(ObjectUploadedEvent.ObjectUploadedEventType.Envelope, id));
            }
        }

    }

    /**
     * Uploads a panel side's two writing images and, for photo sides, its two photos, under a
     * folder named after the owning accordion. Events carry the owning panel's id rather than the
     * side's, so a listener keyed by panel hears about either side.
     */
    public static void uploadPanelSide(AccordionPanelSide panelSide) {
        AmazonS3Client s3Client = S3Service.getS3Client(ObjectType.accordion);
        TransferUtility transferUtility = TransferUtility.builder()
                .context(MainApplication.getContext())
                .s3Client(s3Client)
                .build();

        // A side without an id, or one whose panel or accordion is not found below, returns before
        // any status changes.
        if(panelSide.id == null) {
            return;
        }

        String bucket = panelSide.bucket;

        Accordion accordion = null;
        String panelId;

        // The front-side link wins when both are set; the accordion comes from whichever panel is
        // used.
        if(panelSide.frontSidePanel != null) {
            accordion = panelSide.frontSidePanel.accordion;
            panelId = panelSide.frontSidePanel.id;
        } else if(panelSide.backSidePanel != null) {
            accordion = panelSide.backSidePanel.accordion;
            panelId = panelSide.backSidePanel.id;
        } else {
            // With neither panel, panelId is empty and the accordion stays null, which the check
            // below turns into an early return.
            panelId = "";
        }

        String accordionId = "";
        if(accordion != null) {
            accordionId = accordion.id;
        }

        if(TextUtils.isEmpty(accordionId)) {
            return;
        }

        String id = panelSide.id;


        // Now upload the writing image
        if(!TextUtils.isEmpty(panelSide.writingImage)) {
            if(panelSide.writingImageSyncStatus == SyncStatus.NeedSync) {
                panelSide.writingImageSyncStatus = SyncStatus.InProgress;
                panelSide.save();

                EventBus.getDefault().post(new ObjectUploadedEvent(ObjectUploadedEvent.ObjectUploadedEventType.AccordionPanelSide, panelId));

                File file = new File(panelSide.writingImage);

                if(file.exists()) {
                    // E.g. accordion "a1" and side "s2" give "prod/a1/s2.png".
                    String key = String.format("prod/%s/%s.png", accordionId, id);


                    transferUtility.upload(
                            bucket,
                            key,
                            file,
                            getMetadata(key),
                            null,
                            new TransferListener() {

                                @Override
                                public void onStateChanged(int imageId, TransferState state) {
                                    if(state == TransferState.COMPLETED) {
                                        panelSide.writingImageSyncStatus = SyncStatus.Synced;
                                        panelSide.save();

                                        if(panelSide.isS3Synced()) {
                                            EventBus.getDefault().post(new ObjectUploadedEvent(ObjectUploadedEvent.ObjectUploadedEventType.AccordionPanelSide, panelId));
                                        }

                                        // The listener parameter is named imageId, so the transfer
                                        // record removed is the one this callback reports on.
                                        transferUtility.deleteTransferRecord(imageId);
                                    }
                                }

                                @Override
                                public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {
                                }

                                @Override
                                public void onError(int id, Exception ex) {
                                    panelSide.writingImageSyncStatus = SyncStatus.NeedSync;
                                    panelSide.save();
                                }

                            });
                } else {
                    // if there is no file associated with the image, it is an image that has been deleted
                    // and will not be uploaded again.
                    panelSide.writingImage = null;
                    // Clearing the path sends the next uploadPanelSide down the empty-path branch,
                    // which marks the image Synced. For example, a deleted writing file is left at
                    // NeedSync on this pass and becomes Synced on the following one.
                    panelSide.writingImageSyncStatus = SyncStatus.NeedSync;
                    panelSide.save();
                }
            }
        } else {
            // This side has no image; hence it will be synced
            panelSide.writingImageSyncStatus = SyncStatus.Synced;
            panelSide.save();

            if(panelSide.isS3Synced()) {
                EventBus.getDefault().post(new ObjectUploadedEvent(ObjectUploadedEvent.ObjectUploadedEventType.AccordionPanelSide, panelId));
            }
        }

        if(!TextUtils.isEmpty(panelSide.onlyWritingImage)) {
            if(panelSide.onlyWritingImageSyncStatus == SyncStatus.NeedSync) {
                panelSide.onlyWritingImageSyncStatus = SyncStatus.InProgress;
                panelSide.save();

                EventBus.getDefault().post(new ObjectUploadedEvent(ObjectUploadedEvent.ObjectUploadedEventType.AccordionPanelSide, panelId));

                File file = new File(panelSide.onlyWritingImage);

                if(file.exists()) {
                    // Handwriting-only key beside the combined image, e.g.
                    // "prod/a1/s2-handwriting.png".
                    String key = String.format("prod/%s/%s-handwriting.png", accordionId, panelSide.id);

                    transferUtility.upload(
                            bucket,
                            key,
                            file,
                            getMetadata(key),
                            null,
                            new TransferListener() {

                                @Override
                                public void onStateChanged(int _id, TransferState state) {
                                    if(state == TransferState.COMPLETED) {
                                        panelSide.onlyWritingImageSyncStatus = SyncStatus.Synced;
                                        panelSide.save();

                                        if(panelSide.isS3Synced()) {
                                            EventBus.getDefault().post(new ObjectUploadedEvent(ObjectUploadedEvent.ObjectUploadedEventType.AccordionPanelSide, panelId));
                                        }

                                        transferUtility.deleteTransferRecord(_id);
                                    }
                                }

                                @Override
                                public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {
                                }

                                @Override
                                public void onError(int id, Exception ex) {
                                    panelSide.onlyWritingImageSyncStatus = SyncStatus.NeedSync;
                                    panelSide.save();
                                }

                            });
                } else {
                    // if there is no file associated with the writing image, it is an image that has been deleted
                    // and will not be uploaded again.
                    panelSide.onlyWritingImage = null;
                    // Same two-pass path as the writing image: NeedSync now, then Synced on the
                    // next call since the path is empty.
                    panelSide.onlyWritingImageSyncStatus = SyncStatus.NeedSync;
                    panelSide.save();
                }
            }
        } else {
            // This side has no writing image; hence it will be synced
            panelSide.onlyWritingImageSyncStatus = SyncStatus.Synced;
            panelSide.save();

            if(panelSide.isS3Synced()) {
                EventBus.getDefault().post(new ObjectUploadedEvent(ObjectUploadedEvent.ObjectUploadedEventType.AccordionPanelSide, panelId));
            }
        }


        // Uploading the photo for this side:
        if(panelSide instanceof AccordionPhotoPanelSide) {
            AccordionPhotoPanelSide photoSide = (AccordionPhotoPanelSide) panelSide;

            // The File is built before the emptiness check; both read the same path getter.
            File file = new File(photoSide.getLocalPhotoPath());

            if(!TextUtils.isEmpty(photoSide.getLocalPhotoPath())) {
                // Unlike the writing images, a missing photo file or a status other than NeedSync
                // leaves photoSyncStatus as it is and posts no event.
                if(file.exists() && photoSide.photoSyncStatus == SyncStatus.NeedSync) {
                    photoSide.photoSyncStatus = SyncStatus.InProgress;
                    photoSide.save();

                    EventBus.getDefault().post(new ObjectUploadedEvent(ObjectUploadedEvent.ObjectUploadedEventType.AccordionPanelSide, panelId));

                    // A .jpg key, so getMetadata marks it image/jpeg, e.g. "prod/a1/s2-photo.jpg".
                    String key = String.format("prod/%s/%s-photo.jpg", accordionId, photoSide.id);

                    transferUtility.upload(
                            bucket,
                            key,
                            file,
                            getMetadata(key),
                            null,
                            new TransferListener() {

                                @Override
                                public void onStateChanged(int _id, TransferState state) {
                                    if(state == TransferState.COMPLETED) {
                                        photoSide.photoSyncStatus = SyncStatus.Synced;
                                        photoSide.save();

                                        // panelSide and photoSide are the same object, so
                                        // isS3Synced sees the photo status just set.
                                        if(panelSide.isS3Synced()) {
                                            EventBus.getDefault().post(new ObjectUploadedEvent(ObjectUploadedEvent.ObjectUploadedEventType.AccordionPanelSide, panelId));
                                        }

                                        transferUtility.deleteTransferRecord(_id);
                                    }
                                }

                                @Override
                                public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {
                                }

                                @Override
                                public void onError(int id, Exception ex) {
                                    photoSide.photoSyncStatus = SyncStatus.NeedSync;
                                    photoSide.save();
                                }

                            });
                }
            } else {
                // This side has no photo; hence it will be synced
                photoSide.photoSyncStatus = SyncStatus.Synced;
                photoSide.save();

                if(panelSide.isS3Synced()) {
                    EventBus.getDefault().post(new ObjectUploadedEvent(ObjectUploadedEvent.ObjectUploadedEventType.AccordionPanelSide, panelId));
                }
            }

            // The full photo repeats the photo steps with its own path, status and key.
            file = new File(photoSide.getLocalPhotoFullPath());

            if(!TextUtils.isEmpty(photoSide.getLocalPhotoFullPath())) {
                if(file.exists() && photoSide.fullPhotoSyncStatus == SyncStatus.NeedSync) {
                    photoSide.fullPhotoSyncStatus = SyncStatus.InProgress;
                    photoSide.save();

                    EventBus.getDefault().post(new ObjectUploadedEvent(ObjectUploadedEvent.ObjectUploadedEventType.AccordionPanelSide, panelId));

                    // E.g. "prod/a1/s2-full-photo.jpg", also sent as image/jpeg.
                    String key = String.format("prod/%s/%s-full-photo.jpg", accordionId, photoSide.id);

                    transferUtility.upload(
                            bucket,
                            key,
                            file,
                            getMetadata(key),
                            null,
                            new TransferListener() {

                                @Override
                                public void onStateChanged(int _id, TransferState state) {
                                    if(state == TransferState.COMPLETED) {
                                        photoSide.fullPhotoSyncStatus = SyncStatus.Synced;
                                        photoSide.save();

                                        if(panelSide.isS3Synced()) {
                                            EventBus.getDefault().post(new ObjectUploadedEvent(ObjectUploadedEvent.ObjectUploadedEventType.AccordionPanelSide, panelId));
                                        }

                                        transferUtility.deleteTransferRecord(_id);
                                    }
                                }

                                @Override
                                public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {
                                }

                                @Override
                                public void onError(int id, Exception ex) {
                                    photoSide.fullPhotoSyncStatus = SyncStatus.NeedSync;
                                    photoSide.save();
                                }

                            });
                }
            } else {
                // This side has no full photo; hence it will be synced
                photoSide.fullPhotoSyncStatus = SyncStatus.Synced;
                photoSide.save();

                if(panelSide.isS3Synced()) {
                    EventBus.getDefault().post(new ObjectUploadedEvent(ObjectUploadedEvent.ObjectUploadedEventType.AccordionPanelSide, panelId));
                }
            }

        }

    }


    /**
     * Content type depends only on how the key ends: "png" gives image/png, "jpg" or "jpeg" gives
     * image/jpeg, and anything else gives application/octet-stream. The test has no dot, so it
     * matches on the trailing letters alone; e.g. "prod/c1/raw.png" gives image/png.
     */
    private static ObjectMetadata getMetadata(String key) {
        ObjectMetadata object = new ObjectMetadata();

        if(key.endsWith("png")) {
            object.setContentType("image/png");

        } else if(key.endsWith("jpg") || key.endsWith("jpeg")) {
            object.setContentType("image/jpeg");

        } else {
            object.setContentType("application/octet-stream");
        }

        return object;
    }
}
