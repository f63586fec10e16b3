package app.purchase

/**
 * The component's timer registry; nothing in the app schedules through it yet.
 */
class TimerRegistry
