/*
 * Stores designers with a name and URL, merged from server copies like the other models.
 */
package com.sylelia.feltcards.model;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.gustavofao.jsonapi.Annotations.SerialName;
import com.gustavofao.jsonapi.Annotations.Type;

@Table(name = "designers", id = "_id")
@Type(Designer.TYPE)
public class Designer extends BaseModel {

    public static final String TYPE = "designers";

    @Column(name = "name")
    @SerialName("name")
    public String name;

    @Column(name = "url")
    @SerialName("url")
    public String url;



    /**
     * Copies both fields, including nulls, and then lets the base merge save or delete the row.
     */
    @Override
    public void saveFromServer(BaseModel model) {
        Designer designer = (Designer) model;
        this.name = designer.name;
        this.url = designer.url;

        super.saveFromServer(model);
    }
}
