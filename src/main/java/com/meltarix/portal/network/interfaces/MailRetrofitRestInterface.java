/*
 * Declares the synchronous Retrofit calls for the trinity mail REST service: listing, creating,
 * updating and deleting folders, listing message headers, fetching message bodies and deleting all
 * mails in a folder. Each call returns the raw Response, so the caller reads status, headers and
 * body itself. Folder and mail ids are spliced into the path. Only the parameters marked
 * encode=false are inserted unescaped, so slashes in those ids form extra path segments.
 */
package com.meltarix.portal.network.interfaces;

import com.meltarix.portal.network.RequestException;

import retrofit.client.Response;
import retrofit.http.Body;
import retrofit.http.DELETE;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.GET;
import retrofit.http.Header;
import retrofit.http.Headers;
import retrofit.http.POST;
import retrofit.http.Path;
import retrofit.http.Query;
import retrofit.mime.TypedInput;

public interface MailRetrofitRestInterface {

    /**
     * The ETag goes into If-None-Match; Retrofit drops a null header, which forces a full listing,
     * and a raw Response lets the caller detect a not-modified reply.
     */
    @GET("/Folder?absoluteURI=false")
    @Headers({
            "Accept: application/vnd.ui.trinity.folders+json",
            "Accept-Charset: utf-8"
    })
    Response getFolders(@Header("If-None-Match") String etag) throws RequestException;

    /**
     * Posts the new folder's name and type as form fields directly to the parent folder's URI,
     * which is inserted without escaping.
     */
    @FormUrlEncoded
    @POST("/{folderUri}?absoluteURI=false")
    @Headers({
            "Accept: application/json",
            "Accept-Charset: utf-8"
    })
    Response createFolder(@Path(value = "folderUri", encode = false) String parentId,
                          @Field("folder.attribute.folderName") String folderName,
                          @Field("folder.attribute.folderType") String folderType
    ) throws RequestException;

    /**
     * Messages come newest first, and amount caps how many are returned; the space in the ordering
     * is already percent-encoded in the template.
     */
    @GET("/{mailsURI}?absoluteURI=false&orderBy=DATE%20desc")
    @Headers({
            "Accept: application/vnd.ui.trinity.messages+json",
            "Accept-Charset: utf-8"
    })
    Response getMessagesHeaders(@Path(value = "mailsURI", encode = false) String folderId,
                                @Query("amount") int amountOfMessages) throws RequestException;

    /**
     * Same request as the overload above, plus an If-None-Match ETag for conditional fetches.
     */
    @GET("/{mailsURI}?absoluteURI=false&orderBy=DATE%20desc")
    @Headers({
            "Accept: application/vnd.ui.trinity.messages+json",
            "Accept-Charset: utf-8"
    })
    Response getMessagesHeaders(@Header("If-None-Match") String etag,
                                @Path(value = "mailsURI", encode = false) String folderId,
                                @Query("amount") int amountOfMessages) throws RequestException;


    /**
     * Shares its path with getFullTextBody; only the Accept header decides whether HTML or plain
     * text comes back.
     */
    @GET("/Mail/{mailUri}/Body?absoluteURI=false")
    @Headers({
            "Accept: text/vnd.ui.html+secure;derefer=off",
    })
    Response getFullHtmlBody(@Path(value = "mailUri") String mailUri) throws RequestException;

    @GET("/Mail/{mailUri}/Body?absoluteURI=false")
    @Headers({
            "Accept: text/plain",
    })
    Response getFullTextBody(@Path(value = "mailUri") String mailUri) throws RequestException;

    /**
     * Unlike createFolder, this path value is URL-encoded, so a slash in the id is escaped instead
     * of splitting the path.
     */
    @DELETE("/Folder/{folderUri}?absoluteURI=false")
    @Headers({
            "Accept: application/json",
            "Accept-Charset: utf-8"
    })
    Response deleteFolder(@Path(value = "folderUri") String folderUri) throws RequestException;

    /**
     * The body is sent as-is as raw JSON under the update media type, with no form encoding or
     * conversion.
     */
    @POST("/Folder/{folderUri}?absoluteURI=false")
    @Headers({
            "Accept: */*",
            "Accept-Charset: utf-8",
            "Content-Type: application/vnd.ui.trinity.folder.update+json"
    })
    Response updateFolderAttributes(@Path("folderUri") String folderUri, @Body TypedInput body) throws RequestException;

    /**
     * The request always carries moveToTrash=false; no parameter lets the caller change it.
     */
    @DELETE("/Folder/{folderUri}/Mail?absoluteURI=false&moveToTrash=false")
    @Headers({
            "Accept: application/json",
            "Accept-Charset: utf-8"
    })
    Response deleteAllMailsInFolder(@Path("folderUri") String folderUri) throws RequestException;
}
