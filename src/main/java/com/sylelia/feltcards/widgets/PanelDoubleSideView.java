/*
 * Stacks two full-size PanelSideView children, front and back, and shows one at a time. setPanel
 * records the panel id, passes the panel's front and back sides to the two children and shows the
 * front. A listener set by a caller is stored in a field. An internal listener calls it only once
 * the front side's background image has a drawable.
 */
package com.sylelia.feltcards.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import com.sylelia.feltcards.model.BaseModel;
import com.sylelia.feltcards.model.sync.AccordionPanel;
import com.sylelia.feltcards.util.Callback;

public class PanelDoubleSideView extends RelativeLayout {

    private PanelSideView frontPanel;
    private PanelSideView backPanel;
    private Long panelId;
    /**
     * Caller's listener; it is kept here because setOnClickListener is overridden to store it
     * instead of attaching it.
     */
    private OnClickListener onClickListener;

    public PanelDoubleSideView(Context context) {
        super(context);
        init(context, null);
    }

    public PanelDoubleSideView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public PanelDoubleSideView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    public PanelDoubleSideView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context, attrs);
    }

    public void setPanel(AccordionPanel panel){
        // The panel must not be null here, since getId is called on it before resetImages.
        panelId = panel.getId();
        resetImages(panel);
        showFront();
    }

    private void resetImages(AccordionPanel panel){
        // With a null panel, the panel is loaded by id and resetImages runs again with the loaded
        // model, which is cast to AccordionPanel.
        if(panelId == null) return;
        if(panel == null){
            AccordionPanel.load(AccordionPanel.class, panelId, new Callback<BaseModel>() {
                @Override
                public void call(BaseModel model) {
                    resetImages((AccordionPanel) model);
                }
            });
        } else {

            if(frontPanel != null)
                frontPanel.setPanelSide(panel.getFront());

            if (backPanel != null)
                backPanel.setPanelSide(panel.getBack());

        }
    }

    private void init(Context context, AttributeSet attrs){
        frontPanel = new PanelSideView(context);
        addView(frontPanel, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        backPanel = new PanelSideView(context);
        addView(backPanel, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

        // Raises the front over the back at build time, matching the front side being the default.
        frontPanel.bringToFront();

        // Clicks are forwarded only once the front image has been loaded
        super.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if(onClickListener != null) {
                    if(frontPanel.getPanelSideBgImage() != null && frontPanel.getPanelSideBgImage().getDrawable() != null) {
                        onClickListener.onClick(v);
                    }
                }
            }
        });
    }

    public void showFront(){
        frontPanel.setVisibility(VISIBLE);
        // INVISIBLE rather than GONE keeps the hidden side's layout size. bringToFront puts the
        // shown side on top.
        backPanel.setVisibility(INVISIBLE);
        frontPanel.bringToFront();
    }

    public void showBack(){
        frontPanel.setVisibility(INVISIBLE);
        backPanel.setVisibility(VISIBLE);
        backPanel.bringToFront();
    }

    @Override
    public void setOnClickListener(OnClickListener l) {
        onClickListener = l;
    }
}
