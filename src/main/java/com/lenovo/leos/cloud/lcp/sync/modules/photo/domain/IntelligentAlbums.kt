/*
 * Parcelable model of a paged intelligent-album listing. The page holds total, offset, limit, a
 * view-all URL and a list of albums, and each album holds thumbnails. Each level writes its fields
 * to a Parcel and reads them back in a secondary constructor in the same order. Nested lists go
 * through the child type's CREATOR, so any field change at one level must be mirrored in both its
 * write and read methods.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.photo.domain

import android.os.Parcel
import android.os.Parcelable

/**
 * Parcel fields are written and read in a fixed order: total, offset, limit, allAlbumUrl, albums.
 */
data class IntelligentAlbums(
    //相册总数
    var total: Long = 0,
    //查询的偏移量
    var offset: Int = 0,
    //查询的行数
    var limit: Int = 0,
    //智能分组首页查看全部
    var allAlbumUrl: String? = null,
    //相册
    var albums: List<IntelligentAlbum>? = null
): Parcelable {
    /**
     * Creator that Android, and createTypedArrayList in enclosing types, use to rebuild instances
     * from a Parcel.
     */
    companion object CREATOR : Parcelable.Creator<IntelligentAlbums> {
        override fun createFromParcel(parcel: Parcel): IntelligentAlbums {
            return IntelligentAlbums(parcel)
        }

        override fun newArray(size: Int): Array<IntelligentAlbums?> {
            return arrayOfNulls(size)
        }
    }


    /**
     * Starts from default values, then overwrites each field in the order writeToParcel emitted
     * them.
     */
    constructor(parcel: Parcel) : this() {
        total = parcel.readLong()
        offset = parcel.readInt()
        limit = parcel.readInt()
        allAlbumUrl = parcel.readString()
        // A null album list written by writeTypedList comes back as null rather than as an empty
        // list.
        albums = parcel.createTypedArrayList(IntelligentAlbum.CREATOR)
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeLong(total)
        parcel.writeInt(offset)
        parcel.writeInt(limit)
        parcel.writeString(allAlbumUrl)
        parcel.writeTypedList(albums)
    }

    /**
     * 0 means no file descriptors are among the written contents.
     */
    override fun describeContents(): Int {
        return 0
    }

    /**
     * One album with its display fields and cover thumbnails.
     */
    data class IntelligentAlbum(
        //专辑名称
        var title: String? = null,
        var id: String? = null,
        var albumUrl: String? = null,
        //封面集
        var thumbnails: List<AlbumThumbnail>? = null
    ) : Parcelable {
        companion object CREATOR : Parcelable.Creator<IntelligentAlbum> {
            override fun createFromParcel(parcel: Parcel): IntelligentAlbum {
                return IntelligentAlbum(parcel)
            }

            override fun newArray(size: Int): Array<IntelligentAlbum?> {
                return arrayOfNulls(size)
            }
        }

        /**
         * The read order title, id, albumUrl, thumbnails must match writeToParcel exactly.
         */
        constructor(parcel: Parcel) : this() {
            title = parcel.readString()
            id = parcel.readString()
            albumUrl = parcel.readString()
            thumbnails = parcel.createTypedArrayList(AlbumThumbnail.CREATOR)
        }

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeString(title)
            parcel.writeString(id)
            parcel.writeString(albumUrl)
            parcel.writeTypedList(thumbnails)
        }

        override fun describeContents(): Int {
            return 0
        }


        /**
         * A thumbnail pairing a photo id with its cover URL, the leaf of the parcel tree.
         */
        data class AlbumThumbnail(
            //照片id
            var photoId: Long = 0,
            var coverUrl: String? = null

        ) : Parcelable {
            companion object CREATOR : Parcelable.Creator<AlbumThumbnail> {
                override fun createFromParcel(parcel: Parcel): AlbumThumbnail {
                    return AlbumThumbnail(parcel)
                }

                override fun newArray(size: Int): Array<AlbumThumbnail?> {
                    return arrayOfNulls(size)
                }
            }

            /**
             * Reads photoId then coverUrl, mirroring writeToParcel.
             */
            constructor(parcel: Parcel) : this() {
                photoId = parcel.readLong()
                coverUrl = parcel.readString()
            }

            override fun writeToParcel(parcel: Parcel, flags: Int) {
                parcel.writeLong(photoId)
                parcel.writeString(coverUrl)
            }

            override fun describeContents(): Int {
                return 0
            }
        }
    }
}
