/*
 * Reads length-prefixed fields out of a Parcel and validates object headers and sizes. It also
 * applies size-capped, id-checked edits to an account's projects, saved trees and notes held in
 * JSONObjects. The remaining helpers map credential error type strings to exception objects, build
 * a credential option from a Bundle, dispatch unhandled key events on older platforms and obtain
 * the WebView provider factory by reflection. For parcels, readObjectHeader returns an end
 * position that enforceSizeEnd later compares with the parcel's position; each read*Field takes a
 * field header int and derives the payload size through readSize. The nullable Boolean fields in
 * the companion cache device-feature lookups across calls.
 */
package app.shared.util

import android.content.Context
import android.os.Build
import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable
import android.util.SparseArray
import android.view.KeyEvent
import android.view.View
import android.webkit.WebView
import app.bridge.AccountException
import app.checks.Checks
import app.codes.ErrorCode
import app.collections.CollectionUtils
import app.util.CommonUtils
import app.errors.UnknownTypeException
import app.exceptions.CacheFileFilter
import app.errors.FallbackCredentialException
import app.options.CredentialOption
import app.parcel.ParcelException
import app.parcel.SafeParcelable
import app.view.ViewTagHolder
import androidx.core.view.ViewCompat
import kotlin.reflect.KClass
import java.lang.ref.WeakReference
import java.lang.reflect.InvocationHandler
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method
import java.lang.reflect.Proxy
import java.util.Collections
import java.util.LinkedHashSet
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

abstract class ParcelUtils {
    companion object {
        /**
         * Null means the "cn.google" system feature has not been queried yet; isCnGoogleSupported
         * fills it on first use and reuses it afterwards.
         */
        @JvmField
        var hasCnGoogleFeature: Boolean? = null
        @JvmField
        var isTablet: Boolean? = null
        /**
         * Filled once by isCnGoogleSupported from the watch hardware feature, with the same
         * null-means-unqueried rule.
         */
        @JvmField
        var isWatch: Boolean? = null
        @JvmField
        var isAutomotive: Boolean? = null

        @JvmField
        var checkedFlag = false
        @JvmField
        var webViewFactoryMethod: Method? = null

        @JvmStatic
        fun enforceSizeEnd(p: Parcel, end: Int) {
            // The check is exact equality, so a reader that stopped short of the end fails just as
            // one that read past it.
            val pos = p.dataPosition()
            if (pos == end) return
            throw ParcelException("Overread allowed size end=$end", p)
        }

        @JvmStatic
        fun checkFixedSize(p: Parcel, field: Int, expectedSize: Int) {
            // Uses readSize, so when the header carries the extended form the size int is consumed
            // here, before the caller reads the value. For example, readIntField on header
            // 0x00040005 gets size 4 and passes, while 0x00080005 gives size 8 and throws.
            val size = readSize(p, field)
            if (size == expectedSize) return
            throw ParcelException(
                "Expected size $expectedSize got $size (0x${Integer.toHexString(size)})",
                p
            )
        }

        @JvmStatic
        fun enforceSize(p: Parcel, size: Int, expected: Int) {
            // Compares two already-known sizes without reading from the parcel; the parcel is
            // passed only so the exception can describe it.
            if (size == expected) return
            throw ParcelException("Expected size $expected got $size (0x${Integer.toHexString(size)})", p)
        }

        @JvmStatic
        fun readBundleField(p: Parcel, field: Int): Bundle? {
            val size = readSize(p, field)
            val pos = p.dataPosition()
            // A zero size means the field was written as absent; null is returned and the position
            // stays just after the size.
            if (size == 0) return null
            val result = p.readBundle()
            // Jumping to pos + size makes the next read start at the declared end of this field,
            // whatever the bundle reader actually consumed.
            p.setDataPosition(pos + size)
            return result
        }

        @JvmStatic
        fun readByteArrayField(p: Parcel, field: Int): ByteArray? {
            val size = readSize(p, field)
            val pos = p.dataPosition()
            // Same zero-size-is-null rule and end-of-field repositioning as readBundleField.
            if (size == 0) return null
            val result = p.createByteArray()
            p.setDataPosition(pos + size)
            return result
        }

        // The high 16 bits hold the field size unless they are all set; then the size follows as an int.
        @JvmStatic
        fun readSize(p: Parcel, parcelField: Int): Int {
            // For example, header 0x00080002 yields size 8 with no extra read, while 0xFFFF0002
            // makes the size the next int in the parcel.
            if (parcelField and -0x10000 != -0x10000) {
                return (parcelField shr 16) and 0xFFFF
            }
            return p.readInt()
        }

        @JvmStatic
        fun skipField(p: Parcel, field: Int) {
            // Skips the payload without interpreting it; with the extended size form the size int
            // is read first, so the skip is measured from just after it.
            val size = readSize(p, field)
            p.setDataPosition(p.dataPosition() + size)
        }

        @JvmStatic
        @Throws(AccountException::class)
        fun JSONObject.getTrimmedString(key: String, maxLen: Int): String {
            val value = opt(key)
            // The length limit is checked before trimming, and any non-string value (number, null,
            // missing key) or a string with a NUL character is rejected. The trimmed result may be
            // empty, so callers that need a value check for that themselves.
            if (value is String && value.length <= maxLen && value.indexOf('\u0000') < 0) {
                return value.trim()
            }
            throw AccountException("invalid_request")
        }

        @JvmStatic
        @Throws(AccountException::class)
        fun addSavedTree(account: JSONObject, treeId: String) {
            // The account must already hold a "saved" array; getJSONArray throws JSONException
            // otherwise.
            val saved = account.getJSONArray("saved")
            for (i in 0 until saved.length()) {
                // An id already present returns early, so re-saving an existing tree never hits
                // the limit.
                if (treeId == saved.getString(i)) return
            }
            // With 299 entries a new id is appended to make 300; with 300 entries any new id
            // throws "saved_limit".
            if (saved.length() >= 300) {
                throw AccountException("saved_limit")
            }
            saved.put(treeId)
        }

        @JvmStatic
        fun readIntField(parcel: Parcel, field: Int): Int {
            checkFixedSize(parcel, field, 4)
            return parcel.readInt()
        }

        @JvmStatic
        fun readBooleanField(parcel: Parcel, field: Int): Boolean {
            checkFixedSize(parcel, field, 4)
            // Any nonzero int reads as true, not only 1.
            return parcel.readInt() != 0
        }

        @JvmStatic
        fun mapToCredentialException(type: String, message: String?): CacheFileFilter {
            return try {
                // Built on every call and handed to each createCredentialException call as its
                // default.
                val defaultException = FallbackCredentialException(ErrorCode(26), null)
                // Only an exact match on the full "<dom exception type>/<error type>" string
                // selects a branch. Some branches pass a numeric ErrorCode, others pass the error
                // type string itself.
                val exception: Exception = when (type) {
                    "androidx.credentials.TYPE_GET_PUBLIC_KEY_CREDENTIAL_DOM_EXCEPTION/androidx.credentials.TYPE_UNKNOWN_ERROR" ->
                        CommonUtils.createCredentialException(ErrorCode(26), message, defaultException)

                    "androidx.credentials.TYPE_GET_PUBLIC_KEY_CREDENTIAL_DOM_EXCEPTION/androidx.credentials.TYPE_INVALID_STATE_ERROR" ->
                        CommonUtils.createCredentialException(ErrorCode(10), message, defaultException)

                    "androidx.credentials.TYPE_GET_PUBLIC_KEY_CREDENTIAL_DOM_EXCEPTION/androidx.credentials.TYPE_SECURITY_ERROR" ->
                        CommonUtils.createCredentialException(ErrorCode(22), message, defaultException)

                    "androidx.credentials.TYPE_GET_PUBLIC_KEY_CREDENTIAL_DOM_EXCEPTION/androidx.credentials.TYPE_NETWORK_ERROR" ->
                        CommonUtils.createCredentialException(ErrorCode(12), message, defaultException)

                    "androidx.credentials.TYPE_GET_PUBLIC_KEY_CREDENTIAL_DOM_EXCEPTION/androidx.credentials.TYPE_NOT_ALLOWED_ERROR" ->
                        CommonUtils.createCredentialException(ErrorCode(14), message, defaultException)

                    "androidx.credentials.TYPE_GET_PUBLIC_KEY_CREDENTIAL_DOM_EXCEPTION/androidx.credentials.TYPE_ENCODING_ERROR" ->
                        CommonUtils.createCredentialException(ErrorCode(4), message, defaultException)

                    "androidx.credentials.TYPE_GET_PUBLIC_KEY_CREDENTIAL_DOM_EXCEPTION/androidx.credentials.TYPE_DATA_ERROR" ->
                        CommonUtils.createCredentialException(ErrorCode(3), message, defaultException)

                    "androidx.credentials.TYPE_GET_PUBLIC_KEY_CREDENTIAL_DOM_EXCEPTION/androidx.credentials.TYPE_NOT_READABLE_ERROR" ->
                        CommonUtils.createCredentialException(ErrorCode(16), message, defaultException)

                    "androidx.credentials.TYPE_GET_PUBLIC_KEY_CREDENTIAL_DOM_EXCEPTION/androidx.credentials.TYPE_TIMEOUT_ERROR" ->
                        CommonUtils.createCredentialException(ErrorCode(24), message, defaultException)

                    "androidx.credentials.TYPE_GET_PUBLIC_KEY_CREDENTIAL_DOM_EXCEPTION/androidx.credentials.TYPE_CONSTRAINT_ERROR" ->
                        CommonUtils.createCredentialException(ErrorCode(1), message, defaultException)

                    "androidx.credentials.TYPE_GET_PUBLIC_KEY_CREDENTIAL_DOM_EXCEPTION/androidx.credentials.TYPE_ABORT_ERROR" ->
                        CommonUtils.createCredentialException(ErrorCode(0), message, defaultException)

                    "androidx.credentials.TYPE_GET_PUBLIC_KEY_CREDENTIAL_DOM_EXCEPTION/androidx.credentials.TYPE_OPERATION_ERROR" ->
                        CommonUtils.createCredentialException(ErrorCode("androidx.credentials.TYPE_OPERATION_ERROR"), message, defaultException)

                    "androidx.credentials.TYPE_GET_PUBLIC_KEY_CREDENTIAL_DOM_EXCEPTION/androidx.credentials.TYPE_NOT_SUPPORTED_ERROR" ->
                        CommonUtils.createCredentialException(ErrorCode(17), message, defaultException)

                    "androidx.credentials.TYPE_GET_PUBLIC_KEY_CREDENTIAL_DOM_EXCEPTION/androidx.credentials.TYPE_INVALID_CHARACTER_ERROR" ->
                        CommonUtils.createCredentialException(ErrorCode("androidx.credentials.TYPE_INVALID_CHARACTER_ERROR"), message, defaultException)

                    "androidx.credentials.TYPE_GET_PUBLIC_KEY_CREDENTIAL_DOM_EXCEPTION/androidx.credentials.TYPE_VERSION_ERROR" ->
                        CommonUtils.createCredentialException(ErrorCode("androidx.credentials.TYPE_VERSION_ERROR"), message, defaultException)

                    "androidx.credentials.TYPE_GET_PUBLIC_KEY_CREDENTIAL_DOM_EXCEPTION/androidx.credentials.TYPE_INVALID_NODE_TYPE_ERROR" ->
                        CommonUtils.createCredentialException(ErrorCode("androidx.credentials.TYPE_INVALID_NODE_TYPE_ERROR"), message, defaultException)

                    "androidx.credentials.TYPE_GET_PUBLIC_KEY_CREDENTIAL_DOM_EXCEPTION/androidx.credentials.TYPE_DATA_CLONE_ERROR" ->
                        CommonUtils.createCredentialException(ErrorCode("androidx.credentials.TYPE_DATA_CLONE_ERROR"), message, defaultException)

                    "androidx.credentials.TYPE_GET_PUBLIC_KEY_CREDENTIAL_DOM_EXCEPTION/androidx.credentials.TYPE_NO_MODIFICATION_ALLOWED_ERROR" ->
                        CommonUtils.createCredentialException(ErrorCode("androidx.credentials.TYPE_NO_MODIFICATION_ALLOWED_ERROR"), message, defaultException)

                    "androidx.credentials.TYPE_GET_PUBLIC_KEY_CREDENTIAL_DOM_EXCEPTION/androidx.credentials.TYPE_READ_ONLY_ERROR" ->
                        CommonUtils.createCredentialException(ErrorCode("androidx.credentials.TYPE_READ_ONLY_ERROR"), message, defaultException)

                    "androidx.credentials.TYPE_GET_PUBLIC_KEY_CREDENTIAL_DOM_EXCEPTION/androidx.credentials.TYPE_QUOTA_EXCEEDED_ERROR" ->
                        CommonUtils.createCredentialException(ErrorCode("androidx.credentials.TYPE_QUOTA_EXCEEDED_ERROR"), message, defaultException)

                    "androidx.credentials.TYPE_GET_PUBLIC_KEY_CREDENTIAL_DOM_EXCEPTION/androidx.credentials.TYPE_TRANSACTION_INACTIVE_ERROR" ->
                        CommonUtils.createCredentialException(ErrorCode("androidx.credentials.TYPE_TRANSACTION_INACTIVE_ERROR"), message, defaultException)

                    "androidx.credentials.TYPE_GET_PUBLIC_KEY_CREDENTIAL_DOM_EXCEPTION/androidx.credentials.TYPE_NOT_FOUND_ERROR" ->
                        CommonUtils.createCredentialException(ErrorCode("androidx.credentials.TYPE_NOT_FOUND_ERROR"), message, defaultException)

                    "androidx.credentials.TYPE_GET_PUBLIC_KEY_CREDENTIAL_DOM_EXCEPTION/androidx.credentials.TYPE_INVALID_MODIFICATION_ERROR" ->
                        CommonUtils.createCredentialException(ErrorCode("androidx.credentials.TYPE_INVALID_MODIFICATION_ERROR"), message, defaultException)

                    "androidx.credentials.TYPE_GET_PUBLIC_KEY_CREDENTIAL_DOM_EXCEPTION/androidx.credentials.TYPE_IN_USE_ATTRIBUTE_ERROR" ->
                        CommonUtils.createCredentialException(ErrorCode("androidx.credentials.TYPE_IN_USE_ATTRIBUTE_ERROR"), message, defaultException)

                    "androidx.credentials.TYPE_GET_PUBLIC_KEY_CREDENTIAL_DOM_EXCEPTION/androidx.credentials.TYPE_OPT_OUT_ERROR" ->
                        CommonUtils.createCredentialException(ErrorCode("androidx.credentials.TYPE_OPT_OUT_ERROR"), message, defaultException)

                    "androidx.credentials.TYPE_GET_PUBLIC_KEY_CREDENTIAL_DOM_EXCEPTION/androidx.credentials.TYPE_SYNTAX_ERROR" ->
                        CommonUtils.createCredentialException(ErrorCode("androidx.credentials.TYPE_SYNTAX_ERROR"), message, defaultException)

                    "androidx.credentials.TYPE_GET_PUBLIC_KEY_CREDENTIAL_DOM_EXCEPTION/androidx.credentials.TYPE_NAMESPACE_ERROR" ->
                        CommonUtils.createCredentialException(ErrorCode("androidx.credentials.TYPE_NAMESPACE_ERROR"), message, defaultException)

                    "androidx.credentials.TYPE_GET_PUBLIC_KEY_CREDENTIAL_DOM_EXCEPTION/androidx.credentials.TYPE_WRONG_DOCUMENT_ERROR" ->
                        CommonUtils.createCredentialException(ErrorCode("androidx.credentials.TYPE_WRONG_DOCUMENT_ERROR"), message, defaultException)

                    "androidx.credentials.TYPE_GET_PUBLIC_KEY_CREDENTIAL_DOM_EXCEPTION/androidx.credentials.TYPE_HIERARCHY_REQUEST_ERROR" ->
                        CommonUtils.createCredentialException(ErrorCode("androidx.credentials.TYPE_HIERARCHY_REQUEST_ERROR"), message, defaultException)

                    else -> throw UnknownTypeException()
                }
                // Only UnknownTypeException is caught below, so a failed cast or any other
                // exception from the branches propagates to the caller.
                exception as CacheFileFilter
            } catch (e: UnknownTypeException) {
                // An unrecognised type string is kept verbatim together with the message instead
                // of failing.
                FallbackCredentialException(type, message)
            }
        }

        @JvmStatic
        fun createProxy(c: Class<*>, invocationHandler: InvocationHandler?): Any? {
            // A null handler yields null instead of a proxy.
            if(invocationHandler == null) return null
            // The proxy implements only the given interface and is defined in ParcelUtils's class
            // loader; cast then checks the result against c.
            return c.cast(
                Proxy.newProxyInstance(
                    ParcelUtils::class.java.classLoader,
                    arrayOf(c),
                    invocationHandler
                )
            )
        }

        @JvmStatic
        fun JSONObject.removeTreeFromProjects(tree: String) {
            // A missing "projects" array leaves the loop with nothing to do.
            val projects = optJSONArray("projects") ?: JSONArray()
            for (i in 0 until projects.length()) {
                val project = projects.getJSONObject(i)!!
                // Each project's "trees" array is replaced by a filtered copy, removing every
                // occurrence of the tree id; a project without "trees" makes getJSONArray throw.
                project.put("trees", project.getJSONArray("trees")!!.withoutValue(tree))
            }
            (optJSONObject("savedNotes") ?: JSONObject()).remove(tree)
        }

        @JvmStatic
        @Throws(AccountException::class)
        fun JSONObject.applyProjectMutation(type: String, data: JSONObject, now: Long) {
            // Missing "projects" and "savedNotes" containers are created and attached to the
            // account before the branch runs, so edits made to them are stored on the account.
            val projects = optJSONArray("projects") ?: JSONArray()
            put("projects", projects)
            val notes = optJSONObject("savedNotes") ?: JSONObject()
            put("savedNotes", notes)
            when {
                // Create and update share the same validation: the name is at most 80 characters
                // and the description at most 1000, both measured before trimming. A name that
                // trims to empty throws "project_name_required", while an empty description is
                // allowed.
                type == "projects/create" || type == "projects/update" -> {
                    val name = data.getTrimmedString("name", 80)
                    val description = data.getTrimmedString("description", 1000)
                    if(name.isEmpty()) throw AccountException("project_name_required")
                    if(type.endsWith("create")) {
                        // With 100 projects already present, create throws "project_limit"; the
                        // 100th project can still be created from 99.
                        if(projects.length() >= 100) throw AccountException("project_limit")
                        val trees = JSONArray()
                        // A random UUID string is hex digits and hyphens, 36 characters long, so
                        // it later passes getValidatedId's pattern when this project is referenced
                        // by id.
                        val id = UUID.randomUUID().toString()
                        val project = JSONObject().put("id", id)
                            .put("name", name)
                            .put("description", description)
                            .put("created", now)
                            .put("updated", now)
                            .put("trees", trees)
                        if(data.has("tree")) {
                            // Validation comes first: the optional tree id is checked, at most 100
                            // container ids are accepted (101 throws), and each is resolved by
                            // findProjectById. As a result, an unknown project id throws before
                            // the tree is added to "saved".
                            val newTree = data.getValidatedId("tree")
                            val containers = if(data.has("projects")) data.getJSONArray("projects") else JSONArray()
                            if(containers.length() > 100) throw AccountException("invalid_request")
                            val containerProjs = ArrayList<JSONObject>()
                            for(idx in 0 until containers.length()) {
                                containerProjs.add(projects.findProjectById(containers.getString(idx)))
                            }
                            addSavedTree(this, newTree)
                            trees.put(newTree)
                            for(containerProj in containerProjs) {
                                // Removing and then re-appending moves the tree to the end of each
                                // container's list and keeps it from appearing twice.
                                val treeList = containerProj.getJSONArray("trees").withoutValue(newTree)
                                treeList.put(newTree)
                                containerProj.put("trees", treeList).put("updated", now)
                            }
                        }
                        // The new project is appended only after its containers are updated; its
                        // fresh id cannot be among the containers, because those were looked up in
                        // the existing list.
                        projects.put(project)
                    } else {
                        // Update changes only name, description and the "updated" time; an unknown
                        // id throws "project_not_found".
                        projects.findProjectById(data.getValidatedId("id")).put("name", name).put("description", description).put("updated", now)
                    }
                }
                type == "projects/delete" -> {
                    val projId = data.getValidatedId("id")
                    // The lookup runs only for its exception, so an unknown id fails with
                    // "project_not_found" before the confirmation check.
                    projects.findProjectById(projId)
                    // Only a JSON boolean true passes; the string "true" or a missing flag throws
                    // "invalid_request".
                    if(data.opt("confirmed") != true) throw AccountException("invalid_request")
                    // The filtered copy replaces the array, dropping every project with this id;
                    // saved trees and notes are not touched.
                    val filtered = JSONArray()
                    for(i in 0 until projects.length()) {
                        if(projId != projects.getJSONObject(i).getString("id")) filtered.put(projects.getJSONObject(i))
                    }
                    put("projects", filtered)
                }
                type == "projects/save-tree" -> {
                    val newTree = data.getValidatedId("tree")
                    // "projects" is optional here; without it, the tree is only added to "saved".
                    val containers = if(data.has("projects")) {
                        data.getJSONArray("projects")
                    } else {
                        JSONArray()
                    }
                    if(containers.length() > 100) throw AccountException("invalid_request")
                    val projIds = HashSet<String>()
                    for(i in 0 until containers.length()) {
                        // Container entries must be JSON strings, and each must name an existing
                        // project before anything changes. Duplicate ids collapse in the set.
                        if(containers.get(i) !is String) throw AccountException("invalid_request")
                        val projId = containers.getString(i)
                        projects.findProjectById(projId)
                        projIds.add(projId)
                    }
                    addSavedTree(this, newTree)
                    for(i in 0 until projects.length()) {
                        val proj = projects.getJSONObject(i)
                        // Only the listed projects change: the tree moves to the end of their
                        // lists and their "updated" time is bumped. All other projects keep their
                        // lists as they are.
                        if(proj.getString("id") in projIds) {
                            val trees = proj.getJSONArray("trees").withoutValue(newTree)
                            trees.put(newTree)
                            proj.put("trees", trees).put("updated", now)
                        }
                    }
                }
                type == "projects/memberships" -> {
                    val newTree = data.getValidatedId("tree")
                    // Unlike save-tree, "projects" is required; getJSONArray throws JSONException
                    // when it is missing.
                    val containers = data.getJSONArray("projects")
                    if(containers.length() > 100) throw AccountException("invalid_request")
                    val projIds = HashSet<String>()
                    for(i in 0 until containers.length()) {
                        if(containers.get(i) !is String) throw AccountException("invalid_request")
                        val projId = containers.getString(i)
                        projects.findProjectById(projId)
                        projIds.add(projId)
                    }
                    addSavedTree(this, newTree)
                    for(i in 0 until projects.length()) {
                        val proj = projects.getJSONObject(i)
                        // Membership becomes exactly the listed set. For example, with the tree in
                        // A and B and projects = [B, C], A loses it, B keeps it at the end and C
                        // gains it. Only B and C get a new "updated" time.
                        val trees = proj.getJSONArray("trees").withoutValue(newTree)
                        if(proj.getString("id") in projIds) {
                            trees.put(newTree)
                            proj.put("updated", now)
                        }
                        proj.put("trees", trees)
                    }
                }
                type == "projects/add-trees" -> {
                    val proj = projects.findProjectById(data.getValidatedId("project"))
                    val treeList = data.getJSONArray("trees")
                    // Between 1 and 300 tree ids are accepted; an empty list or 301 entries throws
                    // "invalid_request".
                    if(treeList.length() !in 1 .. 300) throw AccountException("invalid_request")
                    val existing = proj.getJSONArray("trees")
                    val seen = HashSet<String>()
                    for(i in 0 until existing.length()) {
                        seen.add(existing.getString(i))
                    }
                    for(i in 0 until treeList.length()) {
                        // Each entry is wrapped in a one-key object so getValidatedId can check
                        // it; a non-string entry is rejected there.
                        val tree = JSONObject().put("tree", treeList.get(i)).getValidatedId("tree")
                        addSavedTree(this, tree)
                        // The set starts with the project's current trees, so ids already present
                        // or repeated in the request are appended only once, in request order.
                        // Every id is still added to "saved".
                        if(seen.add(tree)) existing.put(tree)
                    }
                    // The timestamp is bumped even when every id was already in the project.
                    proj.put("updated", now)
                }
                type == "projects/tree" -> {
                    val proj = projects.findProjectById(data.getValidatedId("project"))
                    val treeId = data.getValidatedId("tree")
                    // "included" must be a JSON boolean; strings or a missing key throw.
                    if(data.opt("included") !is Boolean) throw AccountException("invalid_request")
                    val trees = proj.getJSONArray("trees").withoutValue(treeId)
                    // True saves the tree and moves it to the end of the project's list; false
                    // removes it from this project only and leaves "saved" unchanged.
                    if(data.getBoolean("included")) {
                        addSavedTree(this, treeId)
                        trees.put(treeId)
                    }
                    proj.put("trees", trees).put("updated", now)
                }
                type == "saved/note" -> {
                    val tree = data.getValidatedId("tree")
                    val saved = getJSONArray("saved")
                    var isSaved = false
                    for(i in 0 until saved.length()) {
                        if(tree == saved.getString(i)) isSaved = true
                    }
                    // A note can only be attached to a tree already in "saved"; otherwise
                    // "not_found" is thrown.
                    if(!isSaved) throw AccountException("not_found")
                    // The note is at most 1000 characters before trimming; it may trim to empty,
                    // and it replaces any earlier note stored under the same tree id.
                    notes.put(tree, data.getTrimmedString("note", 1000))
                }
                else -> throw AccountException("invalid_request")
            }
        }

        @JvmStatic
        fun <T> readTypedArrayField(p: Parcel, field: Int, creator: Parcelable.Creator<T>): Array<T>? {
            val size = readSize(p, field)
            val pos = p.dataPosition()
            // Same pattern as the other field readers: zero size yields null, and the position is
            // then set to the declared end of the field.
            if (size == 0) return null
            val result = p.createTypedArray(creator)
            p.setDataPosition(pos + size)
            return result
        }

        @JvmStatic
        fun <T> readTypedListField(p: Parcel, field: Int, creator: Parcelable.Creator<T>): ArrayList<T>? {
            val size = readSize(p, field)
            val pos = p.dataPosition()
            if (size == 0) return null
            val result = p.createTypedArrayList(creator)
            p.setDataPosition(pos + size)
            return result
        }

        @JvmStatic
        fun readParcelableField(p: Parcel, field: Int, creator: Parcelable.Creator<*>): Parcelable? {
            val size = readSize(p, field)
            val pos = p.dataPosition()
            if (size == 0) return null
            // The creator reads from the current position; the reset afterwards keeps the next
            // field aligned even if the creator read less or more than the declared size.
            val result = creator.createFromParcel(p) as Parcelable?
            p.setDataPosition(pos + size)
            return result
        }

        @JvmStatic
        fun readStringField(p: Parcel, field: Int): String? {
            val size = readSize(p, field)
            val pos = p.dataPosition()
            if (size == 0) return null
            // Same zero-size-is-null rule and end-of-field repositioning as readBundleField.
            val result = p.readString()
            p.setDataPosition(pos + size)
            return result
        }

        @JvmStatic
        fun readObjectHeader(p: Parcel): Int {
            // Unlike the field readers, this reads its own header int from the parcel, then its
            // size, so the returned end is measured from the start of the object's body.
            val parcelField = p.readInt()
            val size = readSize(p, parcelField)
            val pos = p.dataPosition()
            // The low 16 bits of the header must carry the object header id
            if (parcelField and 0xFFFF != 0x4F45) {
                throw ParcelException(
                    "Expected object header. Got 0x" + Integer.toHexString(
                        parcelField
                    ), p
                )
            }
            // For example, with pos 4, size 20 and dataSize 30 the end is 24 and is returned. A
            // size of 40 gives 44, which is past dataSize and throws. A negative size, or one
            // whose sum wraps below pos, also throws.
            val end = pos + size
            if (end in pos..p.dataSize()) {
                return end
            }
            throw ParcelException(
                "Size read is invalid start=" + pos + " end=" + end,
                p
            )
        }

        @JvmStatic
        fun createCredentialOption(
            data: Bundle,
            allowedProviders: Set<*>,
            candidateQueryData: Bundle,
        ): CredentialOption {
            // The list is read from the data bundle; a missing key gives null.
            val allowedUserIds = data.getStringArrayList("androidx.credentials.BUNDLE_KEY_ALLOWED_USER_IDS")
            val userIds = if(allowedUserIds == null || allowedUserIds.isEmpty()) {
                emptySet<String>()
            } else if(allowedUserIds.size != 1) {
                allowedUserIds.toCollection(
                    LinkedHashSet(
                        CollectionUtils.mapCapacity(
                            allowedUserIds.size
                        )
                    )
                )
            } else {
                Collections.singleton(allowedUserIds[0])
            }
            // Auto-select defaults to false and the priority defaults to 1000 when the bundle
            // lacks them.
            val isAutoSelect = data.getBoolean("androidx.credentials.BUNDLE_KEY_IS_AUTO_SELECT_ALLOWED", false)
            val priorityValue = data.getInt("androidx.credentials.BUNDLE_KEY_TYPE_PRIORITY_VALUE", 1000)
            // The credential type is fixed to the password type regardless of the bundle's
            // contents.
            return CredentialOption(
                priorityValue,
                data,
                candidateQueryData,
                "android.credentials.TYPE_PASSWORD_CREDENTIAL",
                allowedProviders,
                false,
                isAutoSelect,
            )
        }

        @JvmStatic
        fun unmarshallParcelable(byteArray: ByteArray, creator: Parcelable.Creator<out SafeParcelable>): SafeParcelable {
            Checks.checkNotNull(creator)
            val parcelFor = Parcel.obtain()
            parcelFor.unmarshall(byteArray, 0, byteArray.size)
            // The position is rewound to 0 so the creator reads from the first byte of the copied
            // data.
            parcelFor.setDataPosition(0)
            val result = creator.createFromParcel(parcelFor)
            // The parcel is recycled only after the object has been created from it.
            parcelFor.recycle()
            return result
        }

        @JvmStatic
        fun isCnGoogleSupported(context: Context): Boolean {
            val packageManager = context.packageManager
            if (isWatch == null) {
                isWatch = packageManager.hasSystemFeature("android.hardware.type.watch")
            }
            // The feature is queried once per process and cached; later calls reuse the stored
            // value.
            if (hasCnGoogleFeature == null) {
                hasCnGoogleFeature =
                    context.packageManager.hasSystemFeature("cn.google")
            }
            // True only when the feature is present and the platform is API 30 or newer; either
            // condition failing gives false.
            if (hasCnGoogleFeature != true || Build.VERSION.SDK_INT < 30) {
                return false
            }
            return true
        }

        @JvmStatic
        fun readLongField(p: Parcel, field: Int): Long {
            // Requires the field size to be exactly 8 bytes, as readIntField requires 4.
            checkFixedSize(p, field, 8)
            return p.readLong()
        }

        @JvmStatic
        fun toWrapperClass(kClass: KClass<*>): Class<*> {
            val jClass = kClass.java

            // For example, Int::class.java is the primitive int class, so Integer's class is
            // returned; non-primitive classes such as String come back unchanged.
            if (jClass.isPrimitive) {
                val name = jClass.name
                return when(name) {
                    "boolean" -> java.lang.Boolean::class.java
                    "char" -> java.lang.Character::class.java
                    "byte" -> java.lang.Byte::class.java
                    "short" -> java.lang.Short::class.java
                    "int" -> java.lang.Integer::class.java
                    "long" -> java.lang.Long::class.java
                    "float" -> java.lang.Float::class.java
                    "double" -> java.lang.Double::class.java
                    "void" -> java.lang.Void::class.java
                    else -> jClass
                }
            }
            return jClass
        }

        @JvmStatic
        fun handleUnhandledKeyEvent(view: View, event: KeyEvent): Boolean {
            // On API 28 and newer this returns false at once and nothing is dispatched from here.
            if (Build.VERSION.SDK_INT >= 28) {
                return false
            }
            // The per-view holder is kept as a view tag and created empty on first use.
            var holder = view.getTag(2131165261) as ViewTagHolder?
            if (holder == null) {
                holder = ViewTagHolder()
                holder.listenerViews = null
                holder.capturedKeys = null
                holder.lastKeyEvent = null
                view.setTag(2131165261, holder)
            }
            val nullableEvent = holder.lastKeyEvent?.get()
            // The same event object (compared by identity) arriving again returns false, so one
            // event is not dispatched twice through this view.
            if (nullableEvent === event) {
                return false
            }
            // Stored as a weak reference, so remembering the event does not keep it alive.
            holder.lastKeyEvent = WeakReference(event)
            val senders = holder.capturedKeys ?: SparseArray<WeakReference<View>>().also { holder.capturedKeys = it }
            var sender: WeakReference<View>? = null
            // On key release the captured sender for that key code is taken out of the map, so the
            // capture ends with the up event; other actions only look it up.
            if (event.action == KeyEvent.ACTION_UP) {
                val index = senders.indexOfKey(event.keyCode)
                if (index >= 0) {
                    sender = senders.valueAt(index)
                    senders.removeAt(index)
                }
            }
            if (sender == null) {
                sender = senders[event.keyCode]
            }
            // True is returned whenever a sender entry existed, even if its view is gone, detached
            // or no listener handled the key.
            if (sender != null) {
                val senderView = sender.get()
                if (senderView != null && senderView.isAttachedToWindow) {
                    val stateChangeListeners = senderView.getTag(2131165262) as ArrayList<*>?
                    if (stateChangeListeners != null) {
                        // The last listener added is asked first; the first one to handle the
                        // key ends the dispatch.
                        for (i in stateChangeListeners.size - 1 downTo 0) {
                            if ((stateChangeListeners[i] as ViewCompat.OnUnhandledKeyEventListenerCompat).onUnhandledKeyEvent(senderView, event)) break
                        }
                    }
                }
                return true
            }
            return false
        }

        @JvmStatic
        @Throws(ClassNotFoundException::class, IllegalAccessException::class, InvocationTargetException::class, NoSuchMethodException::class)
        fun getWebViewProviderFactory(): InvocationHandler {
            val classLoader: ClassLoader?
            if (Build.VERSION.SDK_INT >= 28) classLoader =
                WebView.getWebViewClassLoader() else {
                classLoader = try {
                    val method = WebView::class.java.getDeclaredMethod("getFactory")
                    method.isAccessible = true
                    method.invoke(null)
                } catch (e: InvocationTargetException) {
                    // Reflection failures in this branch are rethrown wrapped in RuntimeException
                    // rather than as the declared checked exceptions.
                    throw RuntimeException(e)
                } catch (e: IllegalAccessException) {
                    throw RuntimeException(e)
                } catch (e: NoSuchMethodException) {
                    throw RuntimeException(e)
                }.javaClass.classLoader
            }
            // The class is loaded without running its static initialiser; its static factory
            // method is then invoked and the result cast to InvocationHandler.
            val factoryMethod = Class.forName("org.chromium.support_lib_glue.SupportLibReflectionUtil", false, classLoader)
                .getDeclaredMethod("createWebViewProviderFactory")
            return factoryMethod.invoke(null) as InvocationHandler
        }

        @JvmStatic
        @Throws(AccountException::class)
        fun JSONArray.findProjectById(id: String): JSONObject {
            // A linear scan returns the first matching project. The object returned is the one
            // inside the array, so callers that put values on it change the account directly.
            for(i in 0 until length()) {
                if(id == getJSONObject(i).getString("id")) {
                    return getJSONObject(i)
                }
            }
            throw AccountException("project_not_found")
        }

        @JvmStatic
        @Throws(AccountException::class)
        fun JSONObject.getValidatedId(name: String): String {
            // The untrimmed value may have at most 100 characters. After trimming it must be 1 to
            // 100 letters, digits, underscores or hyphens. For example, " ab-1 " is accepted as
            // "ab-1", while "a b" and a blank string are rejected.
            val id = getTrimmedString(name, 100)
            if(!id.matches(Regex("[A-Za-z0-9_-]{1,100}"))) throw AccountException("invalid_request")
            return id
        }

        @JvmStatic
        fun JSONArray.withoutValue(value: String): JSONArray {
            // A new array is built and the receiver is left unchanged; every occurrence of the
            // value is dropped, not just the first.
            val array = JSONArray()
            for(i in 0 until length()) {
                if(value != getString(i)) array.put(getString(i))
            }
            return array
        }
    }

    abstract fun isReady(): Boolean

    abstract fun findViewById(id: Int): View?
}
