package io.enode.link.model

import androidx.annotation.Keep

/**
 * Error codes that can be returned from the link flow
 */
class ErrorCodes {
    /**
     * Kept so code shrinking never strips or renames these codes.
     */
    @Keep
    companion object {
        const val malformedLinkToken = "malformedLinkToken"
        const val missingLinkToken = "missingLinkToken"
        const val cancelledByUser = "cancelledByUser"
    }
}
