package cloud.ixmerio.sdk

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

private fun <T> throttleFirst(
    intervalMillis: Long = 300L, // 쓰로틀링 간격 (밀리초)
    scope: CoroutineScope, // Custom CoroutineScope
    action: (T) -> Unit // 실행할 동작
): (T) -> Unit {
    var isThrottling: Job? = null // 현재 쓰로틀링 여부를 저장

    // Calls made while the last job runs are dropped, not queued. A job lasts for the action plus
    // intervalMillis.
    return { param: T ->
        if (isThrottling == null || isThrottling?.isCompleted == true) { // 쓰로틀링 중이 아니면 실행
            isThrottling = scope.launch {
                action(param)
                delay(intervalMillis) // 쓰로틀링 간격
            }
        }
    }

}
