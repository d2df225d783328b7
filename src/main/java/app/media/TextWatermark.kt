/*
 * Draws a single line of text onto a copy of a bitmap, at the centre or at a padded corner. Each
 * positioned helper builds an anti-aliased Paint whose size comes from DensityUtil.dp2px, then
 * measures the text bounds. From those bounds and the bitmap size it computes the start x and the
 * baseline y, and hands off to drawTextAt. drawTextAt copies the bitmap, draws on the copy and
 * returns it, so the caller's bitmap is left unchanged.
 */
package app.media

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect

object TextWatermark {

    /**
     * 水印绘制
     */
    fun drawTextAt(context:Context,bitmap: Bitmap,text:String,paint:Paint,rect: Rect,x:Float,y:Float):Bitmap{
        //处理未配置Config的bitmap
        val bitmapConfig: Bitmap.Config? = bitmap.getConfig()
        paint.setDither(true)
        paint.setFilterBitmap(true)
        // The copy is mutable (true) so a Canvas can draw on it. When the source reports no
        // config, ARGB_8888 is used instead.
        val bitmapResult = bitmap.copy(bitmapConfig ?: Bitmap.Config.ARGB_8888,true)

        //绘制水印
        val canvas = Canvas(bitmapResult)
        // y is the text baseline, not its top, which is why callers add or subtract the bounds
        // height.
        canvas.drawText(text, x, y, paint)
        return bitmapResult
    }
    /**
     * 画板中心绘制文字
     */
    fun drawTextCentered(context:Context,bitmap: Bitmap,text:String,textSize:Int,color:Int): Bitmap{
        //初始化画笔
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        paint.color = color
        paint.textSize = DensityUtil.dp2px(context,textSize.toFloat())
        //获取文字的坐标绘制区域
        val rect = Rect()
        paint.getTextBounds(text, 0, text.length, rect)
        //计算绘制文字起点的x，y坐标
        var x = (bitmap.width-rect.width()) / 2
        var y = (bitmap.height+rect.height()) / 2
        return drawTextAt(context,bitmap,text,paint,rect,x.toFloat(),y.toFloat())
    }

    /**
     * 左下角绘制文字
     */
    fun drawTextBottomLeft(context:Context,bitmap: Bitmap,text:String,textSize:Int,color:Int,paddingLeft:Int,paddingBottom:Int): Bitmap{
        //初始化画笔
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        paint.color = color
        paint.textSize = DensityUtil.dp2px(context,textSize.toFloat())
        //获取文字的坐标绘制区域
        val rect = Rect()
        paint.getTextBounds(text, 0, text.length, rect)
        //计算绘制文字起点的x，y坐标
        var x = DensityUtil.dp2px(context,paddingLeft.toFloat())
        // The baseline sits paddingBottom above the bottom edge. Descenders such as "g" can reach
        // below it.
        var y = bitmap.height-DensityUtil.dp2px(context,paddingBottom.toFloat())

        return drawTextAt(context,bitmap,text,paint,rect,x,y)
    }

    /**
     * 左上角绘制文字
     */
    fun drawTextTopLeft(context:Context,bitmap: Bitmap,text:String,textSize:Int,color:Int,paddingLeft:Int,paddingTop:Int): Bitmap{
        //初始化画笔
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        paint.color = color
        paint.textSize = DensityUtil.dp2px(context,textSize.toFloat())
        //获取文字的坐标绘制区域
        val rect = Rect()
        paint.getTextBounds(text, 0, text.length, rect)
        //计算绘制文字起点的x，y坐标
        var x = DensityUtil.dp2px(context,paddingLeft.toFloat())
        // Adding the bounds height puts the top of the text roughly paddingTop below the top edge.
        var y = rect.height()+DensityUtil.dp2px(context,paddingTop.toFloat())

        return drawTextAt(context,bitmap,text,paint,rect,x,y)
    }

    /**
     * 右下角绘制文字
     */
    fun drawTextBottomRight(context:Context,bitmap: Bitmap,text:String,textSize:Int,color:Int,paddingRight:Int,paddingBottom:Int): Bitmap{
        //初始化画笔
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        paint.color = color
        paint.textSize = DensityUtil.dp2px(context,textSize.toFloat())
        //获取文字的坐标绘制区域
        val rect = Rect()
        paint.getTextBounds(text, 0, text.length, rect)

        //计算绘制文字起点的x，y坐标
        var x = (bitmap.width-rect.width()) - DensityUtil.dp2px(context,paddingRight.toFloat())
        var y = bitmap.height-DensityUtil.dp2px(context,paddingBottom.toFloat())

        return drawTextAt(context,bitmap,text,paint,rect,x,y)
    }

    /**
     * 右上角绘制文字
     */
    fun drawTextTopRight(context:Context,bitmap: Bitmap,text:String,textSize:Int,color:Int, paddingRight:Int, paddingTop:Int): Bitmap{
        //初始化画笔
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        paint.color = color
        paint.textSize = DensityUtil.dp2px(context,textSize.toFloat())
        //获取文字的坐标绘制区域
        val rect = Rect()
        paint.getTextBounds(text, 0, text.length, rect)

        //计算绘制文字起点的x，y坐标
        var x = (bitmap.width-rect.width()) - DensityUtil.dp2px(context,paddingRight.toFloat())
        // Vertical placement matches drawTextTopLeft.
        var y = rect.height() + DensityUtil.dp2px(context,paddingTop.toFloat())

        return drawTextAt(context,bitmap,text,paint,rect,x,y)
    }
}
