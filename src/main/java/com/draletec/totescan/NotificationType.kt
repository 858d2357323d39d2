/*
 * Lists the event kinds sent through NotificationCenter. Each constant's name is its broadcast
 * action, so renaming a constant changes that action string.
 */
package com.draletec.totescan

enum class NotificationType {
    UserInfoUpdatedResponse, ToteInfoUpdated, ItemInfoUpdated, ToteClearResponse,
    SearchResponse, ItemDeletedResponse, GetTotesResponse, GetToteResponse,
    InternetConnectivityChanged, ProfileInfoUpdated, MyLabelsResponse, ToteToRefresh,
    ToteItemToRefresh, VerifyPurchaseResponse, ForcedProfileChanged, AlexaLinkSuccessDismissed,
    AlexaUnlinkingResponse, LocationInfoUpdated, ItemMovedResponse, TotesTransferredResponse
}
