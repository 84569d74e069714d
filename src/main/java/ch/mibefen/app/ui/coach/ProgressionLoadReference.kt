package ch.mibefen.app.ui.coach

import kotlin.jvm.internal.FunctionReferenceImpl

// Bound reference to ProgressionViewModel.load, used as the retry action.
internal class ProgressionLoadReference(receiver: Any) :
    FunctionReferenceImpl(0, receiver, ProgressionViewModel::class.java, "load", "load()V", 0), () -> Any? {
    /**
     * Takes no arguments; the receiver is cast back to ProgressionViewModel, so it must be one.
     */
    override fun invoke() {
        (receiver as ProgressionViewModel).load()
    }
}
