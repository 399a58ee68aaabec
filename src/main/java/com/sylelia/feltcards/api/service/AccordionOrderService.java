/*
 * Turns the active cart into mail orders and uploads them. saveOrder runs on an IO thread. With
 * contact ids, it gives each contact its own envelope copy, and every contact after the first also
 * gets a new cart item, a MailOrder and copies of the active insert orders. Without contacts, it
 * attaches an envelope to the single active order and, when there is no shipping order, prepares a
 * fresh empty envelope as the next active one. Each cart item's orders then go to the server
 * through saveOrderToServer, which uploads the delivery method, the product (once per id) and
 * accordion panels before the order itself.
 */
package com.sylelia.feltcards.api.service;

import android.app.ProgressDialog;
import android.text.TextUtils;

import com.sylelia.feltcards.R;
import com.sylelia.feltcards.api.ApiCallback;
import com.sylelia.feltcards.events.NewOrderAdded;
import com.sylelia.feltcards.model.Account;
import com.sylelia.feltcards.model.BaseModel;
import com.sylelia.feltcards.model.WritingPoints;
import com.sylelia.feltcards.model.sync.Accordion;
import com.sylelia.feltcards.model.sync.AccordionPanel;
import com.sylelia.feltcards.model.sync.AccordionPanelSide;
import com.sylelia.feltcards.model.sync.CartItem;
import com.sylelia.feltcards.model.sync.Contact;
import com.sylelia.feltcards.model.sync.Envelope;
import com.sylelia.feltcards.model.sync.ShoppingCart;
import com.sylelia.feltcards.model.sync.orders.InsertOrder;
import com.sylelia.feltcards.model.sync.orders.MailOrder;
import com.sylelia.feltcards.model.sync.orders.Order;
import com.sylelia.feltcards.model.sync.orders.ShippingOrder;
import com.sylelia.feltcards.tools.AddressImageGenerator;
import com.sylelia.feltcards.ui.activity.BaseActivity;
import com.sylelia.feltcards.util.AppSettings;
import com.sylelia.feltcards.util.Callback;
import com.sylelia.feltcards.util.FileUtils;
import com.sylelia.feltcards.util.Utils;
import com.sylelia.feltcards.widgets.EnvelopeView;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.joda.time.DateTime;

import timber.log.Timber;

public class AccordionOrderService extends SyncService<MailOrder> {
   public AccordionOrderService() {
      super(MailOrder.class);
   }

   /**
    * A null or empty contactIds selects the single-order branch. Progress text is updated on the
    * UI thread while the work runs, and the callback is called on the main thread only on success.
    */
   public void saveOrder(BaseActivity context, ArrayList<Long> contactIds, Callback<MailOrder> callback) {
      ProgressDialog progress = context.showProgressDialog();
      // The emitted value is ignored. It only starts the chain so the database and file work in
      // map runs on the IO scheduler.
      Observable.just("")
            .subscribeOn(Schedulers.io())
            .map(o -> {
               // The active envelope, order and account are read once before any loop. When the
               // envelope is null, new envelopes are created and given the account directly.
               Envelope envelope = Envelope.getActive(false);
               MailOrder order = MailOrder.getActive();
               Account account = Account.getAccount();
               List<CartItem> cartItems = new ArrayList<>();

               if (Utils.isNotEmpty(contactIds)) {
                  for (int i = 0; i < contactIds.size(); i++) {
                     Contact contact = BaseModel.load(Contact.class, contactIds.get(i));
                     Envelope duplicatedEnvelope = envelope == null ? new Envelope() : envelope.copy();
                     if (envelope == null)
                        duplicatedEnvelope.account = account;
                     duplicatedEnvelope.contact = contact;
                     duplicatedEnvelope.save();

                     CartItem cartItem;
                     MailOrder currentOrder;
                     // The first contact reuses the active cart item and order. Each later contact
                     // gets a new cart item and a MailOrder that shares the same productEntity, so
                     // three contacts yield three cart items and three orders pointing at one
                     // product.
                     if (i == 0) {
                        cartItem = CartItem.getActive();
                        cartItem.shoppingCart = ShoppingCart.getActive();
                        cartItem.save();

                        currentOrder = order;
                     }
                     else {
                        cartItem = new CartItem();
                        cartItem.account = account;
                        cartItem.shoppingCart = ShoppingCart.getActive();
                        cartItem.save();

                        MailOrder newOrder = new MailOrder();
                        newOrder.productEntity = order.productEntity;
                        newOrder.cartItem = cartItem;
                        newOrder.save();

                        // Insert orders of the active cart item are copied onto the new cart item,
                        // with the new order as parent, so every recipient gets the same inserts.
                        List<InsertOrder> orders = InsertOrder.getByActiveCartItem();
                        for (InsertOrder insertOrder : orders) {
                           InsertOrder myInsertOrder = new InsertOrder();
                           myInsertOrder.productModel = insertOrder.productModel;
                           myInsertOrder.orderType = insertOrder.orderType;
                           myInsertOrder.parentOrder = newOrder;
                           myInsertOrder.cartItem = cartItem;
                           myInsertOrder.save();
                        }
                        currentOrder = newOrder;
                     }
                     cartItems.add(cartItem);

                     // The full address image is generated before fullImage is copied. A failed
                     // copy is only logged, and the envelope continues without a recipient image.
                     AddressImageGenerator.getInstance().generateFullImage(contact.defaultAddress);
                     try {
                        // Millisecond timestamps in the copied file names keep each contact's
                        // files apart.
                        duplicatedEnvelope.recipientImage = FileUtils.duplicateFile(contact.defaultAddress.fullImage,
                              DateTime.now().getMillis() + "_recipient.png");
                     }
                     catch (Exception e) {
                        Utils.logException(e);
                     }

                     if (!TextUtils.isEmpty(contact.defaultAddress.localImage)) {
                        duplicatedEnvelope.recipientHandWritingImage = FileUtils.duplicateFile(contact.defaultAddress.localImage,
                              DateTime.now().getMillis() + "_recipient_handwriting.png");
                     }
                     else {
                        // When the contact has no handwriting image, a blank 750 by 555 image is
                        // generated so the envelope still gets a handwriting file.
                        duplicatedEnvelope.recipientHandWritingImage = FileUtils.generateEmptyImage(FileUtils.createAddressFile(FileUtils.FileType.OnlyWriting), 750, 555);
                     }
                     // Return-address images can only come from an existing active envelope. New
                     // envelopes get none.
                     if (envelope != null) {
                        duplicatedEnvelope.returnImage = FileUtils.duplicateFile(envelope.returnImage, DateTime.now().getMillis() + "_return.png");
                        duplicatedEnvelope.returnHandWritingImage = FileUtils.duplicateFile(envelope.returnHandWritingImage, DateTime.now().getMillis() + "_return_handwriting.png");
                     }

                     // The points are copied into a new WritingPoints row, so the envelope refers
                     // to its own record rather than the contact's.
                     WritingPoints recipientWritingPoints = WritingPoints.load(contact.writingPointsId);
                     if (recipientWritingPoints != null) {
                        WritingPoints points = new WritingPoints();
                        points.points = recipientWritingPoints.points;
                        duplicatedEnvelope.recipientWritingPointsId = points.save();
                     }

                     duplicatedEnvelope.recipientEditSettings = contact.defaultAddress.editSettings;

                     // Any envelopeImage path already on the copy is deleted before a new image is
                     // rendered from the updated fields.
                     if (Utils.isNotEmpty(duplicatedEnvelope.envelopeImage))
                        FileUtils.delete(duplicatedEnvelope.envelopeImage);

                     duplicatedEnvelope.envelopeImage = EnvelopeView.createEnvelopeImage(duplicatedEnvelope);
                     duplicatedEnvelope.contact = contact;
                     duplicatedEnvelope.account = account;
                     // blank is false here, in contrast to the replacement envelope below, which
                     // is marked blank and has postage switched off.
                     duplicatedEnvelope.blank = false;
                     duplicatedEnvelope.resetS3();
                     duplicatedEnvelope.save();

                     currentOrder.deliveryMethod = duplicatedEnvelope;
                     currentOrder.save();
                     // The 1-based index and the contact count fill the status string, for example
                     // 2 and 5 while the second of five contacts is handled.
                     final int index = i + 1;
                     context.runOnUiThread(() ->
                           progress.setMessage(String.format(Locale.getDefault(), context.getString(R.string.orders_create_envelope_status), index, contactIds.size())));
                  }
               }
               else {
                  // Without contacts, only the active cart item is processed and linked to the
                  // active shopping cart.
                  cartItems.add(CartItem.getActive());
                  cartItems.get(0).shoppingCart = ShoppingCart.getActive();
                  cartItems.get(0).save();

                  // When the active cart item has a shipping order, the mail order gets a new
                  // envelope. Its recipient images come from the shipping order's contact address,
                  // and it is marked blank with applyPostage false.
                  ShippingOrder shippingOrder = ShippingOrder.getByActiveCartItem();
                  if (shippingOrder == null) {
                     // Without a shipping order, the active envelope (or a new one for the
                     // account) becomes the delivery method.
                     if (envelope == null) {
                        envelope = new Envelope();
                        envelope.account = account;
                     }
                     order.deliveryMethod = envelope;
                     envelope.save();
                  } else {
                     Envelope replacementEnvelope = new Envelope();
                     AddressImageGenerator.getInstance().generateFullImage(shippingOrder.deliveryMethod.contact.defaultAddress);

                     replacementEnvelope.recipientImage = FileUtils.duplicateFile(shippingOrder.deliveryMethod.contact.defaultAddress.fullImage,
                           DateTime.now().getMillis() + "_recipient.png");

                     if (!TextUtils.isEmpty(shippingOrder.deliveryMethod.contact.defaultAddress.localImage)) {
                        replacementEnvelope.recipientHandWritingImage = FileUtils.duplicateFile(shippingOrder.deliveryMethod.contact.defaultAddress.localImage,
                              DateTime.now().getMillis() + "_recipient_handwriting.png");
                     }
                     else {
                        replacementEnvelope.recipientHandWritingImage = FileUtils.generateEmptyImage(FileUtils.createAddressFile(FileUtils.FileType.OnlyWriting), 750, 555);
                     }
                     replacementEnvelope.envelopeImage = EnvelopeView.createEnvelopeImage(replacementEnvelope);
                     replacementEnvelope.resetS3();
                     replacementEnvelope.blank = true;
                     replacementEnvelope.applyPostage = false;
                     replacementEnvelope.save();
                     order.deliveryMethod = replacementEnvelope;
                  }

                  order.save();

                  // Only without a shipping order: a new empty envelope inherits the used
                  // envelope's return images, edit settings and writing points, and is stored as
                  // the active envelope through AppSettings. envelope is non-null here because the
                  // branch above created one when it was missing.
                  if (shippingOrder == null) {
                     Envelope emptyEnvelope = new Envelope();
                     emptyEnvelope.account = account;
                     // The envelope is saved first to obtain its id for the copied file names, so
                     // id 42 gives 42_return.png. It is saved again once its images are set.
                     final Long envelopeId = emptyEnvelope.save();

                     if (envelope.returnImage != null && FileUtils.exists(envelope.returnImage)) {
                        emptyEnvelope.returnImage = FileUtils.duplicateFile(envelope.returnImage, envelopeId + "_return.png");
                        emptyEnvelope.returnEditSettings = envelope.returnEditSettings;

                        if (envelope.returnWritingPointsId != null) {
                           WritingPoints writingPoints = WritingPoints.load(WritingPoints.class, envelope.returnWritingPointsId);
                           if (writingPoints != null && writingPoints.points != null) {
                              WritingPoints points = new WritingPoints();
                              points.points = writingPoints.points;
                              emptyEnvelope.returnWritingPointsId = points.save();
                           }
                        }
                     }

                     if (envelope.returnHandWritingImage != null && FileUtils.exists(envelope.returnHandWritingImage)) {
                        emptyEnvelope.returnHandWritingImage = FileUtils.duplicateFile(envelope.returnHandWritingImage, envelopeId + "_only_writing_return.png");
                     }

                     emptyEnvelope.envelopeImage = EnvelopeView.createEnvelopeImage(emptyEnvelope);
                     emptyEnvelope.resetS3();
                     emptyEnvelope.save();

                     AppSettings.setEnvelopeId(envelopeId);
                  }
               }

               // Upload phase: each cart item is saved online, then its mail order, shipping order
               // and insert orders. insertedProductIds is shared across all cart items, so a
               // product used by several orders is uploaded once.
               if (Utils.isNotEmpty(cartItems)) {
                  ArrayList<Long> insertedProductIds = new ArrayList<>();
                  int i = 0;
                  for (CartItem cartItem : cartItems) {
                     i++;
                     final int index = i;
                     cartItem.account = Account.getAccount();
                     cartItem.saveOnline();

                     AccordionOrderService.saveOrderToServer(cartItem.getMailOrder(), insertedProductIds);
                     AccordionOrderService.saveOrderToServer(cartItem.getShippingOrder(), insertedProductIds);
                     List<InsertOrder> insertOrders = cartItem.getInsertOrders();

                     context.runOnUiThread(() -> progress.setMessage(String.format(Locale.getDefault(), context.getString(R.string.orders_upload_order_status),index, cartItems.size())));
                     for (InsertOrder insertOrder : insertOrders) {
                        AccordionOrderService.saveOrderToServer(insertOrder, insertedProductIds);
                     }
                  }
               }
               // The originally active order is returned even when several orders were created.
               return order;
            })
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(order -> {
               Utils.dismiss(progress);
               EventBus.getDefault().post(new NewOrderAdded());
               callback.call(order);
            }, throwable -> {
               Utils.dismiss(progress);
               Timber.e(throwable);
            });
   }

   /**
    * Uploads one order and what it refers to, in this order: delivery method, product, accordion
    * panels, then the order itself. A null order is ignored. insertedProductIds belongs to the
    * caller, is both read and appended to here, and must be mutable.
    */
   public static void saveOrderToServer(Order order, List<Long> insertedProductIds) {
      if (order == null)
         return;

      if (order.deliveryMethod != null)
         order.deliveryMethod.saveOnline();

      if (order.productEntity != null) {
         // A product id already in the list is skipped, along with its panels. The order itself is
         // still saved.
         if (!insertedProductIds.contains(order.productEntity.getId())) {
            order.productEntity.saveOnline();
            insertedProductIds.add(order.productEntity.getId());

            if (order.productEntity instanceof Accordion) {
               final List<AccordionPanel> panels = AccordionPanel.getPanels(order.productEntity.getId());
               for (AccordionPanel panel : panels) {
                  // Each panel's front and back sides are uploaded from the panel's success
                  // callback, so sides follow a saved panel. When the panel fails, the failure is
                  // logged and its sides are not sent.
                  panel.saveOnline(new ApiCallback<AccordionPanel>() {
                     @Override
                     public void success(AccordionPanel savedPanel) {
                        super.success(savedPanel);
                        AccordionPanelSide front = panel.getFront();
                        if (front != null) {
                           front.saveOnline();
                        }
                        AccordionPanelSide back = panel.getBack();
                        if (back != null) {
                           back.saveOnline();
                        }
                     }

                     @Override
                     public void failure(Throwable e) {
                        super.failure(e);
                        Timber.d(e);
                     }
                  });
               }
            }
         }
      }
      order.saveOnline();
   }
}
