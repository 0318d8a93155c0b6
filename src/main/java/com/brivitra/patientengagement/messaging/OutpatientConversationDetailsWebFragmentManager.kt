/*
 * Fragment manager for the conversation details screen. It fixes the messaging mode to DETAILS,
 * stores the message type in the extras, and requires login only for CONVERSATION messages.
 */
package com.brivitra.patientengagement.messaging

import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable

internal class OutpatientConversationDetailsWebFragmentManager internal constructor(
        private var messageType: MessageType? = null
) : OutpatientConversationWebViewFragmentManager(MessagingMode.DETAILS) {

    companion object {
        private const val MESSAGE_TYPE_KEY = "KEY_MESSAGE_TYPE"
    }

    init {
        // Runs after the superclass init has stored the messaging mode, so both entries share one
        // extras bundle; a null type is stored as is.
        extras.putParcelable(MESSAGE_TYPE_KEY, messageType)
    }

    override fun isLoginRequired(): Boolean {
        return messageType == MessageType.CONVERSATION
    }

    override fun setExtras(extras: Bundle?) {
        super.setExtras(extras)
        // If the bundle lacks the key, the type set at construction is kept.
        messageType = extras?.getParcelable(MESSAGE_TYPE_KEY) ?: messageType
    }

    enum class MessageType(val value: Int): Parcelable {
        CONVERSATION(0), LEGACY_MESSAGE(1);

        override fun describeContents(): Int = 0
        override fun writeToParcel(parcel: Parcel, flags: Int) = parcel.writeInt(value)

        companion object CREATOR : Parcelable.Creator<MessageType> {
            override fun createFromParcel(parcel: Parcel): MessageType {
                val value = parcel.readInt()
                // An int matching neither 0 nor 1 makes first throw NoSuchElementException.
                return values().first { it.value == value }
            }

            override fun newArray(size: Int): Array<MessageType?> {
                return arrayOfNulls<MessageType?>(size)
            }
        }
    }
}
