/*
 * Holds one written image: the path of its rendered file, optional raw point data, an optional
 * second image path and the type settings used. Values go in through constructors or setters and
 * come back unchanged. isEmpty is the only method with logic, and it judges emptiness by whether
 * the main image file is on disk.
 */
package com.sylelia.writeview.models;

import android.text.TextUtils;

import java.io.File;

public class ImageData {

  private byte[] pointsData;
  private String writeImagePath;
  private TypeSettings typeSettings;
  private String onlyWriteImagePath;

  public ImageData(String writeImagePath) {
    this.writeImagePath = writeImagePath;
  }

  public ImageData(String writeImagePath, TypeSettings typeSettings) {
    this.writeImagePath = writeImagePath;
    this.typeSettings = typeSettings;
  }

  public ImageData(byte[] pointsData, String writeImagePath, String onlyWriteImagePath,
      TypeSettings typeSettings) {
    this.pointsData = pointsData;
    this.writeImagePath = writeImagePath;
    this.onlyWriteImagePath = onlyWriteImagePath;
    this.typeSettings = typeSettings;
  }

  public ImageData(byte[] pointsData, String writeImagePath,
      TypeSettings typeSettings) {
    this.pointsData = pointsData;
    this.writeImagePath = writeImagePath;
    this.typeSettings = typeSettings;
  }

  public TypeSettings getTypeSettings() {
    return typeSettings;
  }

  public void setTypeSettings(TypeSettings typeSettings) {
    this.typeSettings = typeSettings;
  }

  public byte[] getPointsData() {
    return pointsData;
  }

  public void setPointsData(byte[] pointsData) {
    this.pointsData = pointsData;
  }

  public String getWriteImagePath() {
    return writeImagePath;
  }

  public String getOnlyWriteImagePath() {
    return onlyWriteImagePath;
  }

  public void setOnlyWriteImagePath(String onlyWriteImagePath) {
    this.onlyWriteImagePath = onlyWriteImagePath;
  }

  /**
   * True when the path is null or empty, or when no file exists there, so a path to a deleted file
   * counts as empty.
   */
  public boolean isEmpty() {
    if (TextUtils.isEmpty(writeImagePath)) {
      return true;
    }
    File file = new File(writeImagePath);
    return !file.exists();
  }
}
