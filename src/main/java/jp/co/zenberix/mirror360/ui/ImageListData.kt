/*
 * One image list row: the title, the description and the resource id of the image to decode.
 */
package jp.co.zenberix.mirror360.ui

data class ImageListData (
        public val name: String,
        public val desc: String,
        public val imageId: Int
)
