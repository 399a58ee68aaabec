// Stand-in for the forked JSON:API converter (com.gustavofao.jsonapi) Models.JSONList, written from the app's callers.
package com.gustavofao.jsonapi.Models;

import java.util.ArrayList;

/** The resources of a document's data or of a to-many relationship. */
public class JSONList<T> extends ArrayList<T> {
}
