/*
 * Top-level JSON response that pairs filesystem info under "ui:fs" with link metadata under
 * "ui:link", skipping the two "ui:meta" keys on reading. equals and hashCode compare both parts
 * and treat nulls as equal.
 */
package com.meltarix.portal.android.lib.smartdrive.business;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties({ "ui:meta:resource", "ui:meta:user" })
public class ResponseInfo {
   @JsonProperty("ui:fs")
   public ResponseResourceInfo info;
   @JsonProperty("ui:link")
   public ResponseMetaInfo    meta;

   public boolean hasChildren() {
      // True only when info and its children list both exist and the list has at least one
      // element; a null info or an empty list gives false.
      return ((info != null) && (info.children != null) && (info.children.size() > 0));
   }

   @Override public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;

      final ResponseInfo that = (ResponseInfo) o;

      if (info != null ? !info.equals(that.info) : that.info != null) return false;
      return !(meta != null ? !meta.equals(that.meta) : that.meta != null);
   }

   @Override public int hashCode() {
      int result = (info != null ? info.hashCode() : 0);
      result = 31 * result + (meta != null ? meta.hashCode() : 0);
      return result;
   }
}
