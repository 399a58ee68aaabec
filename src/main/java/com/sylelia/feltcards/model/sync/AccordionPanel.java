/*
 * Stores the panels of an accordion: each row points at its accordion and is ordered by
 * sort_order, while the front and back sides live in side tables that point back at the panel.
 * Server data arrives through saveFromServer, which stores the panel and then its nested sides.
 * Otherwise sides are found by query, and those lookups also prune duplicate side rows. Static
 * helpers build the panel query for an accordion id; a null id yields a null query, an empty list
 * or a zero count. Copies record their source id, so getByCopiedPanel can find them later.
 */
package com.sylelia.feltcards.model.sync;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.activeandroid.query.From;
import com.activeandroid.query.Select;
import com.sylelia.feltcards.model.BaseModel;
import com.sylelia.feltcards.util.AppSettings;
import com.sylelia.feltcards.util.Callback;
import com.gustavofao.jsonapi.Annotations.SerialName;
import com.gustavofao.jsonapi.Annotations.Type;

import java.util.ArrayList;
import java.util.List;

@Table(name = AccordionPanel.TABLE, id = "_id")
@Type(AccordionPanel.TYPE)
public class AccordionPanel extends SyncModel {

    public static final String TABLE = "accordion_panels";

    public static final String TYPE = "accordion-panels";

    public static final String INCLUDE_GET = "front_side,back_side";

    @SerialName("accordion")
    @Column(name = "accordion")
    public Accordion accordion;

    /**
     * Serialized as idx and stored as sort_order; new panels default to 1.
     */
    @SerialName("idx")
    @Column(name = "sort_order")
    public int sortOrder = 1;

    /**
     * The sides are not columns. These fields hold only what the server sent, while getFront and
     * getBack read the side tables.
     */
    @SerialName("front_side")
    private AccordionPanelSide frontSide;

    @SerialName("back_side")
    private AccordionPanelSide backSide;

    /**
     * Local id of the panel this one was copied from, set by copy().
     */
    @Column(name = "copied_from")
    public Long copiedFrom;

    @Override
    public void saveFromServer(BaseModel object) {
        AccordionPanel accordionPanel = (AccordionPanel) object;

        this.sortOrder = accordionPanel.sortOrder;

        super.saveFromServer(object);

        // Each nested side gets this local panel as its owner before it is saved, because the side
        // tables link to panels by id.
        if (accordionPanel.frontSide != null) {
            accordionPanel.frontSide.frontSidePanel = this;
            accordionPanel.frontSide.saveFromServer();
        }
        if (accordionPanel.backSide != null) {
            accordionPanel.backSide.backSidePanel = this;
            accordionPanel.backSide.saveFromServer();
        }

    }

    public static void fetchPanels(Long card, Callback<List<AccordionPanel>> callback) {
        fetchAll(getPanelQuery(card), callback);
    }

    public static List<AccordionPanel> getPanels(Long card) {
        From query = getPanelQuery(card);

        // A null query (no accordion id) yields an empty list rather than null.
        return query != null
                ? query.execute()
                : new ArrayList<AccordionPanel>();
    }

    public AccordionPanelSide getFront() {
        // A panel without a local id has nothing to query by, so it has no side.
        if (getId() == null) return null;

        // Delete duplicated entries
        if (new Select().from(AccordionPanelSide.class).where("front_side_panel = ?", getId()).count() > 1) {
            new Delete().from(AccordionPanelSide.class).where("front_side_panel = ? AND id is null", getId()).execute();
        }

        AccordionPanelSide side = new Select().from(AccordionPanelSide.class).where("front_side_panel = ?", getId()).executeSingle();
        // A front side may instead be a photo side stored in its own table, and the same pruning
        // is applied there. Back sides are looked up only in the plain side table.
        if (side == null) {
            // Delete duplicated entries
            if (new Select().from(AccordionPhotoPanelSide.class).where("front_side_panel = ?", getId()).count() > 1) {
                new Delete().from(AccordionPhotoPanelSide.class).where("front_side_panel = ? AND id is null", getId()).execute();
            }
            side = new Select().from(AccordionPhotoPanelSide.class).where("front_side_panel = ?", getId()).executeSingle();
        }
        return side;
    }

    public AccordionPanelSide getBack() {
        if (getId() == null) return null;

        // Delete duplicated entries
        if (new Select().from(AccordionPanelSide.class).where("back_side_panel = ?", getId()).count() > 1) {
            new Delete().from(AccordionPanelSide.class).where("back_side_panel = ? AND id is null", getId()).execute();
        }
        return new Select().from(AccordionPanelSide.class).where("back_side_panel = ?", getId()).executeSingle();
    }

    /**
     * Returns null for a null accordion id, so callers must check; getPanels and getPanelsCount
     * do.
     */
    public static From getPanelQuery(Long accordionId) {
        if (accordionId == null) {
            return null;
        }

        return AccordionPanel.from(AccordionPanel.class)
                .and("accordion = ?", accordionId)
                .orderBy("sort_order");
    }

    /**
     * Returns null, not an empty list, when no accordion is active.
     */
    public static List<AccordionPanel> getActivePanels() {
        if (AppSettings.getAccordionId() != null) {
            return AccordionPanel.getPanelQuery(AppSettings.getAccordionId()).execute();
        }

        return null;
    }

    public static int getActivePanelsCount() {
        return getPanelsCount(AppSettings.getAccordionId());
    }

    public static int getPanelsCount(Long accordionId) {
        From query = getPanelQuery(accordionId);

        return query == null
                ? 0
                : query.count();
    }

    /**
     * Saves the new panel first so that it has a local id for the cloned sides to point at. Each
     * side is cloned through its own copy and then re-linked to the new panel.
     */
    public void copy(AccordionPanel newPanel) {
        super.copy(newPanel);
        newPanel.sortOrder = this.sortOrder;
        newPanel.save();

        AccordionPanelSide front = this.getFront();
        if (front != null) {
            AccordionPanelSide newFront = front.copy();
            newFront.frontSidePanel = newPanel;
            newFront.save();
        }

        AccordionPanelSide back = this.getBack();
        if (back != null) {
            AccordionPanelSide newBack = back.copy();
            newBack.backSidePanel = newPanel;
            newBack.save();
        }
    }

    public AccordionPanel copy() {
        AccordionPanel panel = new AccordionPanel();
        // Records the source panel's local id before copying, so getByCopiedPanel can map a source
        // panel to its copy.
        panel.copiedFrom = this.getId();
        copy(panel);
        return panel;
    }

    @Override
    public void markDelete() {
        // Side rows are deleted outright, and only then is the panel itself marked deleted.
        AccordionPanelSide front = getFront();
        if (front != null) {
            front.delete();
        }

        AccordionPanelSide back = getBack();
        if (back != null) {
            back.delete();
        }

        super.markDelete();
    }

    @Override
    public DependentList getDependents() {
        return super.getDependents().put(accordion);
    }

    public static AccordionPanel getByCopiedPanel(Long panelId, Long accordionId) {
        // Finds the active copy of a given source panel within one accordion, or null when there
        // is none.
        return fromActive(AccordionPanel.class)
                .where(TABLE + ".copied_from = ?", panelId)
                .and(TABLE + ".accordion = ?", accordionId)
                .executeSingle();
    }

    @Override
    public boolean syncable() {
        // A panel syncs only when its accordion is set and is itself syncable.
        return super.syncable() && accordion != null && accordion.syncable();
    }
}
