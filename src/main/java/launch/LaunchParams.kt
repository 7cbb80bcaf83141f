package launch

import webapp.ParamSource

/**
 * The values a launch action's web app config may name as `${key}` placeholders: the action's
 * folder, its binder, the step and its assignee, and the action's timestamp.
 */
class LaunchParams(
    private val folderName: String?,
    private val binderClientUuid: String?,
    private val binderEmail: String?,
    private val stepSequence: String?,
    private val assigneeId: String?,
    private val firstName: String?,
    private val lastName: String?,
    private val email: String?,
    private val phoneNumber: String?,
    private val title: String?,
    private val timestamp: String?
) : ParamSource {

    override fun pattern(): Regex = Regex("\\$\\{[^}]+\\}")

    override fun params(): Map<String, String?> = mapOf(
        "folderName" to folderName,
        "binderClientUuid" to binderClientUuid,
        "binderEmail" to binderEmail,
        "stepSequence" to stepSequence,
        "assigneeId" to assigneeId,
        "firstName" to firstName,
        "lastName" to lastName,
        "email" to email,
        "phoneNumber" to phoneNumber,
        "title" to title,
        "timestamp" to timestamp
    )
}
