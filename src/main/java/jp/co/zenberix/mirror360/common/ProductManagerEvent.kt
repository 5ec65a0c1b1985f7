package jp.co.zenberix.mirror360.common

/**
 * Posted on EventBus by ProductManager with the outcome of a purchase.
 */
class ProductManagerEvent(val status: ProductManagerEventStatus)
