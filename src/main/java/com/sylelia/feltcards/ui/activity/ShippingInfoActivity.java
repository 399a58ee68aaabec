/*
 * Collects the recipient's name, street address and optional company for the active cart item's
 * shipping order, in two steps driven by one button. On the first press, labelled Continue, it
 * validates the form, creates or updates a Contact and its default US Address, saves both locally
 * and online, and shows a confirmation. On the second press it attaches that contact to the
 * order's delivery method and opens AddToOrderActivity. reloadContact refills the form from the
 * order's stored contact on every resume, and the screen closes itself when a StartCheckoutProcess
 * event arrives.
 */
package com.sylelia.feltcards.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import com.sylelia.feltcards.R;
import com.sylelia.feltcards.events.StartCheckoutProcess;
import com.sylelia.feltcards.model.Country;
import com.sylelia.feltcards.model.sync.AccordionPanel;
import com.sylelia.feltcards.model.sync.Address;
import com.sylelia.feltcards.model.sync.Contact;
import com.sylelia.feltcards.model.sync.orders.ShippingOrder;
import com.sylelia.feltcards.ui.addresses.AddressBookActivity;
import com.sylelia.feltcards.util.DPs;
import com.sylelia.feltcards.util.DrawableUtils;
import com.sylelia.feltcards.util.Utils;
import com.sylelia.feltcards.widgets.DisplayImageView;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ShippingInfoActivity extends CloseableActivity {
    private DisplayImageView ivWrittenAddress, ivAddressDetail;
    private EditText etName, etaddressOne, etaddressTwo, etCity, etState, etZipcode, etCompanyName;
    private Switch companySwitch;
    private TextView tvConfirmText;
    private View rlWrittenImage, rlAddressDetailView, rlFirstView, rlConfirm;
    private Button continueBtn;
    /**
     * The contact being edited. reloadContact takes it from the order's delivery method, or the
     * first Continue creates it when none exists.
     */
    private Contact contact;
    /**
     * Looked up once in onCreate for the active cart item; it may be null.
     */
    private ShippingOrder shippingOrder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered here and unregistered in onDestroy, so onMessageEvent can close the screen.
        EventBus.getDefault().register(this);
        setContentView(R.layout.activity_shipping_info);

        rlWrittenImage = findViewById(R.id.frameAddressContainer);
        rlAddressDetailView = findViewById(R.id.rlAddressDetailView);
        ivAddressDetail = findViewById(R.id.ivAddressDetail);
        rlWrittenImage.setBackground(DrawableUtils.rounded(getColorRes(R.color.white), DPs.dp10));
        ivAddressDetail.setBackground(DrawableUtils.rounded(getColorRes(R.color.white), DPs.dp10));
        // The address image block stays hidden until reloadContact finds a stored contact.
        rlWrittenImage.setVisibility(View.GONE);

        etName = findViewById(R.id.etName);
        etaddressOne = findViewById(R.id.etaddressOne);
        etaddressTwo = findViewById(R.id.etAddressTwo);
        etCity = findViewById(R.id.etCity);
        etState = findViewById(R.id.etState);
        etZipcode = findViewById(R.id.etZipcode);
        tvConfirmText = findViewById(R.id.tvConfirmText);

        etCompanyName = findViewById(R.id.etCompanyName);
        ivWrittenAddress = findViewById(R.id.ivWrittenAddress);
        companySwitch = findViewById(R.id.companySwitch);
        continueBtn = findViewById(R.id.continueButton);
        rlConfirm = findViewById(R.id.rlConfirm);
        rlFirstView = findViewById(R.id.rlFirstView);
        int pad = DPs.dimen(R.dimen.scaled_5_dp);
        closeButton.setPadding(pad, pad, pad, pad);

        shippingOrder = ShippingOrder.getByActiveCartItem();

        // Unchecking hides the company field with INVISIBLE, which keeps its space, while
        // reloadContact uses GONE.
        companySwitch.setOnCheckedChangeListener((compoundButton, checked) -> {
            if (checked)
                etCompanyName.setVisibility(View.VISIBLE);
            else
                etCompanyName.setVisibility(View.INVISIBLE);
        });

        continueBtn.setOnClickListener(v -> {
            // Nothing is saved unless at least one accordion panel is active.
            if (AccordionPanel.getActivePanelsCount() > 0) {
                // The button label marks the step: "Continue" means the form is showing and "Next"
                // means the confirmation is showing. onBackPressed sets it back to "Continue".
                if (continueBtn.getText().toString().equals("Continue")) {
                    if (proceed()) {
                        // The contact is saved before its address so that its id can be stored in
                        // the address's contact_id.
                        if (contact == null) {
                            contact = new Contact();
                            contact.save();
                        }
                        if (contact.defaultAddress == null) {
                            contact.defaultAddress = new Address();
                            contact.defaultAddress.contact_id = contact.getId();
                            contact.defaultAddress.save();
                        }

                        contact.name = etName.getText().toString();
                        contact.companyName = etCompanyName.getText().toString();

                        contact.defaultAddress.name = contact.name;
                        contact.defaultAddress.address1 = etaddressOne.getText().toString();
                        contact.defaultAddress.address2 = etaddressTwo.getText().toString();
                        contact.defaultAddress.city = etCity.getText().toString();
                        contact.defaultAddress.state = etState.getText().toString();
                        contact.defaultAddress.zipcode = etZipcode.getText().toString();
                        // The country is always set to the US; the form has no country field.
                        contact.defaultAddress.country = Country.getUs();

                        // The address and contact are saved locally before the formatted text is
                        // read, then pushed online.
                        contact.defaultAddress.save();
                        contact.save();
                        String formattedAddress = contact.getDefaultAddressFormatted();
                        tvConfirmText.setText(formattedAddress);

                        contact.saveOnline();
                        contact.defaultAddress.saveOnline();
                        continueBtn.setText("Next");
                        rlConfirm.setVisibility(View.VISIBLE);
                        rlFirstView.setVisibility(View.GONE);
                    } else
                        showError(getString(R.string.contact_info_required_text));
                } else {
                    // Second step: links the confirmed contact to the order's delivery method and
                    // sends it online before moving on.
                    shippingOrder.deliveryMethod.contact = contact;
                    shippingOrder.deliveryMethod.saveOnline();
                    startActivity(new Intent(ShippingInfoActivity.this, AddToOrderActivity.class).putExtra("SHIPPING", true));
                }
            } else
                showErrorDialog(getString(R.string.no_panel_added_error));
        });

        // Opens the address book in shipping mode; whatever contact is on the order when this
        // screen resumes is shown by reloadContact.
        findViewById(R.id.ivAddressIcon).setOnClickListener(v -> startActivity(new Intent(ShippingInfoActivity.this, AddressBookActivity.class).putExtra("IS_SHIPPING", true)));

        findViewById(R.id.back).setOnClickListener(v -> onBackPressed());

        // Detaches the contact from the order's delivery method, saving only locally, then clears
        // the form.
        findViewById(R.id.ivCloseWriting).setOnClickListener(v -> {
            if (shippingOrder != null) {
                shippingOrder.deliveryMethod.contact = null;
                shippingOrder.deliveryMethod.save();
                contact = null;
                reloadContact();
            }
        });

        ivWrittenAddress.setOnClickListener(v -> {
            rlAddressDetailView.setVisibility(View.VISIBLE);
            rlAddressDetailView.setClickable(true);
        });

        findViewById(R.id.ivCloseAddressDetail).setOnClickListener(v -> {
            rlAddressDetailView.setVisibility(View.GONE);
            rlAddressDetailView.setClickable(false);
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        reloadContact();
    }

    @Override
    public void onBackPressed() {
        if (rlConfirm.getVisibility() == View.VISIBLE) {
            rlConfirm.setVisibility(View.GONE);
            rlFirstView.setVisibility(View.VISIBLE);
            continueBtn.setText("Continue");
        } else if (rlAddressDetailView.getVisibility() == View.VISIBLE) {
            rlAddressDetailView.setVisibility(View.GONE);
        } else
            super.onBackPressed();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Clears every field and the company toggle, then refills them from the delivery method's
     * contact when there is one. Because it runs on every resume, unsaved typing is replaced. Only
     * non-empty stored values are written, and a stored company name turns the switch on and shows
     * its field.
     */
    private void reloadContact() {
        etName.setText("");
        etaddressOne.setText("");
        etaddressTwo.setText("");
        etCity.setText("");
        etState.setText("");
        etZipcode.setText("");
        etCompanyName.setVisibility(View.GONE);
        etCompanyName.setText("");
        companySwitch.setChecked(false);
        rlWrittenImage.setVisibility(View.GONE);
        if (shippingOrder != null && shippingOrder.deliveryMethod != null && shippingOrder.deliveryMethod.contact != null) {
            contact = shippingOrder.deliveryMethod.contact;
            // The same view as rlWrittenImage, shown again because a stored contact exists.
            findViewById(R.id.frameAddressContainer).setVisibility(View.VISIBLE);
            if (contact.defaultAddress != null) {
                // Both images load with caching turned off, so a newly stored address image is
                // shown.
                ivWrittenAddress.url(contact.defaultAddress.fullImage).noCache().centerInside().display();
                ivAddressDetail.url(contact.defaultAddress.fullImage).noCache().centerInside().display();

                if (Utils.isNotEmpty(contact.name)) {
                    etName.setText(contact.name);
                }
                if (Utils.isNotEmpty(contact.defaultAddress.address1)) {
                    etaddressOne.setText(contact.defaultAddress.address1);
                }
                if (Utils.isNotEmpty(contact.defaultAddress.address2)) {
                    etaddressTwo.setText(contact.defaultAddress.address2);
                }
                if (Utils.isNotEmpty(contact.defaultAddress.city)) {
                    etCity.setText(contact.defaultAddress.city);
                }
                if (Utils.isNotEmpty(contact.defaultAddress.state)) {
                    etState.setText(contact.defaultAddress.state);
                }
                if (Utils.isNotEmpty(contact.defaultAddress.zipcode)) {
                    etZipcode.setText(contact.defaultAddress.zipcode);
                }
                if (Utils.isNotEmpty(contact.companyName)) {
                    etCompanyName.setText(contact.companyName);
                    etCompanyName.setVisibility(View.VISIBLE);
                    companySwitch.setChecked(true);
                }
            }
        }
    }

    /**
     * True when the name, first address line, city, state and zip are all non-empty. The second
     * address line is optional, and the company name is required only while the switch is on.
     */
    private boolean proceed() {
        return !Utils.isEmpty(etName.getText().toString()) && !Utils.isEmpty(etaddressOne.getText().toString()) &&
                !Utils.isEmpty(etCity.getText().toString()) && !Utils.isEmpty(etState.getText().toString())
                && !Utils.isEmpty(etZipcode.getText().toString()) &&
                (companySwitch.isChecked() ? !Utils.isEmpty(etCompanyName.getText().toString()) : true);
    }

    /**
     * Delivered on the main thread; ends this screen once checkout starts.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(StartCheckoutProcess event) {
        finish();
    }
}
