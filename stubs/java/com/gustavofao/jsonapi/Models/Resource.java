// Stand-in for the forked JSON:API converter (com.gustavofao.jsonapi) Models.Resource, written from
// the app's callers: in this fork a resource is also an ActiveAndroid row.
package com.gustavofao.jsonapi.Models;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.gustavofao.jsonapi.Annotations.SerialName;

import org.joda.time.DateTime;

import java.util.Map;

public class Resource extends Model {
    /** The server id (the document's "id"), not the local row id of getId(). */
    @Column(name = "id")
    public String id;

    @Column(name = "client_id")
    @SerialName("client_id")
    public String clientId;

    @Column(name = "updated")
    @SerialName("updated_at")
    public DateTime updated;

    /** The resource's "links" member as read; never written. */
    public Map<String, Object> links;

    /** Sets the local row id. */
    public void setId(Long id) {
        setRowId(id);
    }
}
