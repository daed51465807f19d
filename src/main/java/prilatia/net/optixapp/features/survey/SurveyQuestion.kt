package prilatia.net.optixapp.features.survey

import com.google.gson.annotations.SerializedName

/**
 * A survey question with a follow-up (e.g. a score, then why); the two answers go back as
 * answer1 and answer2.
 */
data class SurveyQuestion(
    @SerializedName("question_id") val questionId: Int = 0,
    @SerializedName("question") val question: String = "",
    @SerializedName("follow_up_question") val followUpQuestion: String? = null
)
