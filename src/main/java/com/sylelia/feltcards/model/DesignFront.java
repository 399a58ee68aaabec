/*
 * Abstract front side of a design. It adds a linked designer and leaves the category and matching
 * back for subclasses to supply.
 */
package com.sylelia.feltcards.model;

import com.activeandroid.annotation.Column;
import com.gustavofao.jsonapi.Annotations.SerialName;

public abstract class DesignFront extends Design {

    @Column(name = "designer")
    @SerialName("designer")
    public Designer designer;

    public abstract BaseCategory getCategory();

    public abstract DesignBack getBack();

    /**
     * The designer is stored first, and the row it returns is kept so this front points at the
     * stored designer. That is the existing row when its id is already known. A null designer in
     * the copy leaves the current one.
     */
    @Override
    public void saveFromServer(BaseModel model) {

        DesignFront designFront = (DesignFront) model;
        if (designFront.designer != null) {
            this.designer = (Designer) designFront.designer.saveFromServer();
        }

        super.saveFromServer(model);
    }

}
