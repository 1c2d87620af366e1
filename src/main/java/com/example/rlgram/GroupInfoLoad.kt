/*
 * Loads and edits the state of a group-info screen, kept in Compose MutableState holders that the
 * caller owns and passes in. Tiny accessors wrap each holder's value. loadGroupInfo fetches the
 * subscription and then the group details on the caller's scope, and writes every field from the
 * response. inviteLink builds a share URL from the publicSlug and inviteToken holders, which
 * loadGroupInfo fills. The avatar helpers open the image-only photo picker and upload the chosen
 * image on a background dispatcher.
 */
package com.example.rlgram

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.MutableState
import com.example.rlgram.network.JwtUserId
import com.example.rlgram.network.GroupMemberDto
import com.example.rlgram.network.NetworkConfig
import com.example.rlgram.network.RetrofitClient
import com.example.rlgram.network.userVisibleHttpError
import com.example.rlgram.security.E2eeManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Each accessor only reads or writes the value of the holder passed to it. Writing a value makes
 * Compose recompose whatever reads that holder.
 */
private fun isLoading(state: MutableState<Boolean>) = state.value

private fun setLoading(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun getError(state: MutableState<String?>) = state.value

private fun getGroupTitle(state: MutableState<String>) = state.value

/**
 * getEditTitle, getEditSlug, getNotice and the rename, add-member and share-sheet setters are
 * internal, so other files in the module can call them; all other accessors here are private.
 */
internal fun getEditTitle(state: MutableState<String>) = state.value

private fun getInviteToken(state: MutableState<String?>) = state.value

private fun getPublicSlug(state: MutableState<String?>) = state.value

internal fun getEditSlug(state: MutableState<String>) = state.value

private fun getMyRole(state: MutableState<String>) = state.value

private fun getMembers(state: MutableState<List<GroupMemberDto>>) = state.value

private fun getMemberCount(state: MutableState<Int>) = state.value

private fun setMemberCount(state: MutableState<Int>, value: Int) {
    state.value = value
}

private fun isChannelMode(state: MutableState<Boolean>) = state.value

private fun setChannelMode(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun isHideMembers(state: MutableState<Boolean>) = state.value

private fun setHideMembers(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun getAvatarUrl(state: MutableState<String?>) = state.value

private fun isRenameDialogOpen(state: MutableState<Boolean>) = state.value

internal fun setRenameDialogOpen(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun isLeaveDialogOpen(state: MutableState<Boolean>) = state.value

private fun setLeaveDialogOpen(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun isDeleteDialogOpen(state: MutableState<Boolean>) = state.value

private fun setDeleteDialogOpen(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun isAddMemberDialogOpen(state: MutableState<Boolean>) = state.value

internal fun setAddMemberDialogOpen(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun getEditError(state: MutableState<String?>) = state.value

private fun isShareSheetOpen(state: MutableState<Boolean>) = state.value

internal fun setShareSheetOpen(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun getNotice(state: MutableState<String?>) = state.value

private fun isEditing(state: MutableState<Boolean>) = state.value

private fun setEditing(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun setError(state: MutableState<String?>, value: String?) {
    state.value = value
}

private fun setGroupTitle(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setEditTitle(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setInviteToken(state: MutableState<String?>, value: String?) {
    state.value = value
}

private fun setPublicSlug(state: MutableState<String?>, value: String?) {
    state.value = value
}

private fun setEditSlug(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setMyRole(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setMembers(state: MutableState<List<GroupMemberDto>>, value: List<GroupMemberDto>) {
    state.value = value
}

private fun setAvatarUrl(state: MutableState<String?>, value: String?) {
    state.value = value
}

private fun isPremiumActive(state: MutableState<Boolean>) = state.value

private fun setPremiumActive(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

// The public slug takes precedence over the invite token.
internal fun inviteLink(publicSlug: MutableState<String?>, inviteToken: MutableState<String?>): String {
    // A blank slug counts as missing. For example, slug "" with token "abc" gives a link ending in
    // /g/abc.
    val slug = getPublicSlug(publicSlug)?.takeIf { it.isNotBlank() }
    val invite = getInviteToken(inviteToken)?.takeIf { it.isNotBlank() }
    // If both are null or blank, the token is empty and the link ends in /g/ with nothing after
    // it.
    val token = slug ?: invite ?: ""
    // Trimming trailing slashes means a base URL that ends in a slash still gives exactly one
    // slash before g.
    val base = NetworkConfig.apiBaseUrl().trimEnd('/')
    return "$base/g/$token"
}

/**
 * Launches one coroutine that shows the loading flag, fills every passed holder from the server,
 * and clears the flag again.
 */
internal fun loadGroupInfo(
    scope: CoroutineScope,
    authToken: String,
    conversationId: Int,
    fallbackTitle: String,
    loading: MutableState<Boolean>,
    error: MutableState<String?>,
    premiumActive: MutableState<Boolean>,
    groupTitle: MutableState<String>,
    editTitle: MutableState<String>,
    inviteToken: MutableState<String?>,
    publicSlug: MutableState<String?>,
    editSlug: MutableState<String>,
    myRole: MutableState<String>,
    members: MutableState<List<GroupMemberDto>>,
    memberCount: MutableState<Int>,
    channelMode: MutableState<Boolean>,
    hideMembers: MutableState<Boolean>,
    avatarUrl: MutableState<String?>
) {
    scope.launch {
        // Clearing the error here means an error left by an earlier load goes away as soon as a
        // retry starts.
        setLoading(loading, true)
        setError(error, null)
        try {
            // A failed or empty subscription response sets premium to false. A thrown exception
            // jumps to the catch block and skips the group request.
            val subResp = RetrofitClient.api.getSubscription(authToken)
            setPremiumActive(premiumActive, subResp.body()?.active == true)
            val resp = RetrofitClient.api.getGroupDetails(authToken, conversationId)
            // On a non-2xx code only the error is set, and the previous field values stay on
            // screen.
            if (!resp.isSuccessful) {
                setError(error, userVisibleHttpError(resp.code(), "Не удалось загрузить группу"))
            } else {
                // A successful but empty body gives a null conv: the fallback title, empty lists,
                // count 0 and both flags false.
                val conv = resp.body()?.conversation
                setGroupTitle(groupTitle, conv?.title ?: fallbackTitle)
                // The edit field is seeded from the title just resolved, so editing starts from
                // the current name.
                setEditTitle(editTitle, getGroupTitle(groupTitle))
                setInviteToken(inviteToken, conv?.inviteToken)
                setPublicSlug(publicSlug, conv?.publicSlug)
                // editSlug is never null, so it becomes "" when the group has no public slug.
                setEditSlug(editSlug, conv?.publicSlug.orEmpty())
                setMyRole(myRole, conv?.myRole.orEmpty())
                setMembers(members, conv?.members ?: emptyList())
                // The server count wins. If it is null, the size of the list set on the previous
                // line is used, so 3 returned members give 3. This must stay after setMembers.
                setMemberCount(memberCount, conv?.memberCount ?: getMembers(members).size)
                setChannelMode(channelMode, conv?.channelMode == true)
                setHideMembers(hideMembers, conv?.hideMembers == true)
                setAvatarUrl(avatarUrl, conv?.avatarUrl)
                val meId = JwtUserId.fromBearerToken(authToken)
                // Only admins sync the missing group key wraps.
                if (meId > 0 && getMyRole(myRole) == "admin") {
                    E2eeManager.syncMissingGroupWraps(authToken, conversationId, meId)
                }
            }
        } catch (_: Exception) {
            setError(error, "Нет соединения")
        }
        // This sits outside the try, so loading is cleared on success, on an HTTP error and on an
        // exception.
        setLoading(loading, false)
    }
}

internal fun onAvatarPicked(
    scope: CoroutineScope,
    context: Context,
    authToken: String,
    conversationId: Int,
    avatarUrl: MutableState<String?>,
    uri: Uri?
) {
    // A null Uri means the picker closed with no image chosen, so nothing is launched.
    if (uri == null) return
    // Running on Dispatchers.IO keeps the upload work off the main thread.
    scope.launch(Dispatchers.IO) {
        uploadGroupAvatar(context, uri, authToken, conversationId, avatarUrl)
    }
}

/**
 * The picker offers only images. The chosen Uri, or null on cancel, comes back through the
 * callback registered with this launcher.
 */
internal fun launchImagePicker(launcher: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>) {
    launcher.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
}
