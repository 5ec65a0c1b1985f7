/*
 * States carried by ProductManagerEvent; ProductManager posts only the last three.
 */
package jp.co.zenberix.mirror360.common

enum class ProductManagerEventStatus {
    NONE,
    PURCHASED,
    FAILED,
    CANCEL
}
