/*
 * Lets the user draw a signature with a finger into a Path owned by the caller. detectMotionEvents
 * turns the pointer stream into down, move and up callbacks. Those callbacks only store the latest
 * position and event kind in remembered state. The Canvas draw block then reads that state,
 * extends the path from it and draws. Because the path grows only while drawing, each stored event
 * takes effect on the next redraw, and Up resets everything to Idle.
 */
package ru.jalnezo.simed.edoc.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.isSpecified
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawStyle
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.PointerEvent
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.pointerInput
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Компонент рисования подписи пальцем пользователя
 * @see [detectMotionEvents]
 */
@Composable
fun SignCanvas(
    path: Path,
    onModified: () -> Unit,
    color: Color = Color.Black,
    style: DrawStyle = Stroke(),
    modifier: Modifier = Modifier,
) {
    // Holds the event that has not yet been applied to the path. Writing it from the input
    // callbacks triggers a redraw.
    val motionEvent = remember { mutableStateOf(MotionEvent.Idle) }
    val currentPos = remember { mutableStateOf(Offset.Unspecified) }
    // Previous applied sample. Move uses it as the curve's control point.
    val lastPos = remember { mutableStateOf(Offset.Unspecified) }

    Canvas(
        modifier = modifier
            .pointerInput(Unit) {
                // Every callback consumes its change, so other handlers see the gesture as already
                // used.
                detectMotionEvents(
                    onDown = { pointerInputChange ->
                        currentPos.value = pointerInputChange.position
                        motionEvent.value = MotionEvent.Down
                        pointerInputChange.consume()
                    },
                    onMove = { pointerInputChange ->
                        currentPos.value = pointerInputChange.position
                        motionEvent.value = MotionEvent.Move
                        pointerInputChange.consume()
                    },
                    onUp = { pointerInputChange ->
                        motionEvent.value = MotionEvent.Up
                        pointerInputChange.consume()
                    }
                )
            }
            .clipToBounds()
    ) {
        // Only the latest stored position is applied here. If several moves arrive between frames,
        // the earlier samples are never added to the path.
        when (motionEvent.value) {

            MotionEvent.Down -> {
                if (currentPos.value.isSpecified) {
                    path.moveTo(currentPos.value.x, currentPos.value.y)
                    lastPos.value = currentPos.value
                }
            }

            MotionEvent.Move -> {
                if (lastPos.value.isSpecified && currentPos.value.isSpecified) {
                    // Curves toward the midpoint of the last and current samples, using the last
                    // sample as the control point. For example, last (10,20) and current (30,40)
                    // give control (10,20) and end (20,30). The next segment then starts from that
                    // midpoint, which keeps the stroke smooth.
                    path.quadraticTo(
                        lastPos.value.x,
                        lastPos.value.y,
                        (lastPos.value.x + currentPos.value.x) / 2,
                        (lastPos.value.y + currentPos.value.y) / 2
                    )
                }
                // Updated even when a position is unspecified, so the next Move skips drawing
                // until both samples exist.
                lastPos.value = currentPos.value
            }

            MotionEvent.Up -> {
                if (lastPos.value.isSpecified && currentPos.value.isSpecified) {
                    // Joins the last midpoint to the finger's final point. onModified fires only
                    // when the stroke had a start point.
                    path.lineTo(currentPos.value.x, currentPos.value.y)
                    onModified()
                }
                currentPos.value = Offset.Unspecified
                lastPos.value = Offset.Unspecified
                // Returning to Idle stops later redraws from applying this event again.
                motionEvent.value = MotionEvent.Idle
            }

            else -> Unit
        }

        // A translucent white backdrop is painted under the path on every frame.
        drawRect(color = Color(0x7DFFFFFF), size = size)
        drawPath(path = path, color = color, style = style)
    }
}

/**
 * Определение событий прикосновения пальца к экрану
 * @param onDown событие нажатия на экран
 * @param onMove событие движения пальцем на экране
 * @param onUp событие окончания движения пальцем на экране
 * @param delayAfterDownInMillis задержка после нажатия, до истечения которой движения не передаются в [onMove]
 * @param requireUnconsumed указывает, требует ли этот обработчик ввода, чтобы первоначальное действие "вниз" было неиспользованным
 * @param pass информация, какой проход должен предпочесть такой [PointerInputChange],
 * указывая, что ненулевое значение для [PointerEventPass.Initial] или [PointerEventPass.Final]
 */
private suspend fun PointerInputScope.detectMotionEvents(
    onDown: (PointerInputChange) -> Unit = {},
    onMove: (PointerInputChange) -> Unit = {},
    onUp: (PointerInputChange) -> Unit = {},
    delayAfterDownInMillis: Long = 25L,
    requireUnconsumed: Boolean = true,
    pass: PointerEventPass = PointerEventPass.Main
) {
    coroutineScope {
        awaitEachGesture {
            // With requireUnconsumed true, a down that another handler already consumed does not
            // start a gesture.
            val down = awaitFirstDown(requireUnconsumed, pass)
            onDown(down)
            var pointer = down
            var drag = down.id
            var delayPassed = false
            // Runs in the surrounding coroutineScope. Until the flag is set, moves are tracked but
            // not reported, so the drawn position stays at the down point.
            launch {
                delay(delayAfterDownInMillis)
                delayPassed = true
            }
            while (true) {
                val event: PointerEvent = awaitPointerEvent(pass)
                val anyPressed = event.changes.any { it.pressed }
                // The gesture ends once no pointer is pressed. onUp then receives the last tracked
                // change, which is the down itself if no move was seen.
                if (!anyPressed) {
                    onUp(pointer)
                    break
                }
                // Follows the same pointer id. If that finger is gone, tracking switches to the
                // first change in the event, so the stroke can jump to another finger.
                val dragEvent = event.changes.find { it.id == drag } ?: event.changes.first()
                pointer = dragEvent
                drag = dragEvent.id
                if (delayPassed) {
                    onMove(dragEvent)
                }
            }
        }
    }
}

/**
 * The last touch event that the canvas has yet to draw.
 */
enum class MotionEvent { Idle, Down, Move, Up }
