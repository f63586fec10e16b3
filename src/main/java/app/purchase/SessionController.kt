package app.purchase

/**
 * The actions session (actions dialog, its selection and pending reply) is kept by [ActionsManager].
 */
typealias SessionController = ActionsManager
