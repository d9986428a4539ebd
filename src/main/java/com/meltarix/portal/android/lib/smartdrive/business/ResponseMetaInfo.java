/*
 * Holds the download, upload and thumbnail URIs of a resource, read from JSON and mapped to
 * resource_meta columns. Each field uses the same Contract constant for its JSON key and its
 * column, so both share one string. Unknown JSON keys are ignored. Equality and hash cover all
 * three URIs, and two nulls count as equal.
 */
package com.meltarix.portal.android.lib.smartdrive.business;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import org.chalup.microorm.annotations.Column;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ResponseMetaInfo {

   @JsonProperty(Contract.ResourceMeta.DOWNLOAD_URI)
   @Column(Contract.ResourceMeta.DOWNLOAD_URI)
   public String downloadURI;

   @JsonProperty(Contract.ResourceMeta.UPLOAD_URI)
   @Column(Contract.ResourceMeta.UPLOAD_URI)
   public String uploadURI;

   @JsonProperty(Contract.ResourceMeta.THUMBNAIL_URI)
   @Column(Contract.ResourceMeta.THUMBNAIL_URI)
   public String thumbnailURI;

   @Override public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;

      final ResponseMetaInfo that = (ResponseMetaInfo) o;

      //noinspection SimplifiableIfStatement
      if (downloadURI != null ? !downloadURI.equals(that.downloadURI) : that.downloadURI != null) return false;
      if (uploadURI != null ? !uploadURI.equals(that.uploadURI) : that.uploadURI != null) return false;
      return !(thumbnailURI != null ? !thumbnailURI.equals(that.thumbnailURI) : that.thumbnailURI != null);
   }

   @Override public int hashCode() {
      // Combines the three URIs with the usual 31 multiplier. A null URI adds 0, which keeps
      // hashCode consistent with the null-aware equals.
      int result = downloadURI != null ? downloadURI.hashCode() : 0;
      result = 31 * result + (uploadURI != null ? uploadURI.hashCode() : 0);
      result = 31 * result + (thumbnailURI != null ? thumbnailURI.hashCode() : 0);
      return result;
   }
}
