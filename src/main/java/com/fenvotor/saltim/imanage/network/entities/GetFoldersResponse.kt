package com.fenvotor.saltim.imanage.network.entities

/** A list of iManage folders (the customer's, a workspace's children, or a folder's subfolders). */
data class GetFoldersResponse(val data: List<Folder>)
