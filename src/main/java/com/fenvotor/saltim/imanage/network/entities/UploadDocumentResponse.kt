package com.fenvotor.saltim.imanage.network.entities

/** The document iManage created from an upload. */
data class UploadDocumentResponse(val data: Document) {
    data class Document(val id: String, val name: String, val extension: String?, val size: Long, val version: Int)
}
