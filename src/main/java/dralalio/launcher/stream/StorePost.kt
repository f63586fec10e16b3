/*
 * Saves a post, then its vote options with their data as text, into the shared post store.
 */
package dralalio.launcher.stream

import dralalio.launcher.backend.model.common.Post

fun storePost(model: StreamModel, post: Post) {
	val store = model.controller.state.postStore
	store.addPost(PostEntity(post))

	(post.options)?.let { options ->
		val voteOptions = options.map { VoteOptionEntity(it.optionId, post.id, it.optionData.toString()) }
		// Each option row carries post.id so it links to its post.
		store.setVoteOptions(voteOptions)
	}
}
