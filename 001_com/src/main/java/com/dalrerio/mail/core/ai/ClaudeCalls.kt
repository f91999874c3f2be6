package com.dalrerio.mail.core.ai

import com.anthropic.client.AnthropicClient
import com.anthropic.client.okhttp.AnthropicOkHttpClient
import com.anthropic.core.JsonValue
import com.anthropic.errors.AnthropicIoException
import com.anthropic.errors.AnthropicServiceException
import com.anthropic.errors.BadRequestException
import com.anthropic.errors.PermissionDeniedException
import com.anthropic.errors.RateLimitException
import com.anthropic.errors.UnauthorizedException
import com.anthropic.models.messages.Message
import com.anthropic.models.messages.MessageCreateParams
import com.anthropic.models.messages.StopReason

import java.time.Duration

/**
 * The Claude provider: cloud AI calls go through here.
 *
 * Every failure is an [AiException] with a sentence a person can act on.
 */
object ClaudeCalls {
    /** Fired before each call. */
    @Volatile
    var beforeCall: () -> Unit = {}

    /** Fired with every reply before it is used. A throw here fails the call. */
    @Volatile
    var onResponse: (Message) -> Unit = {}

    /**
     * Fired with (model, input tokens including cache writes and reads, output tokens,
     * cache-read tokens) once per reply.
     */
    @Volatile
    var onUsage: (model: String, input: Long, output: Long, cached: Long) -> Unit = { _, _, _, _ -> }

    /**
     * Where to point every Claude call, [AiAssistant]'s too. null is the public API. Starts from
     * the system property `eaglemail.ai.baseUrl` (e.g. http://127.0.0.1:8089 for a local server).
     */
    @Volatile
    var baseUrl: String? = System.getProperty("eaglemail.ai.baseUrl")?.takeIf { it.isNotBlank() }

    /**
     * Run [block] with a client keyed from [apiKey], closing it afterwards. SDK and
     * transport failures are turned into an [AiException] with a message for the user.
     */
    fun <T> call(apiKey: String, what: String, block: (AnthropicClient) -> T): T {
        // This runs before the key is checked, so it also fires for calls that then fail on a
        // missing key.
        beforeCall()
        // All whitespace is stripped, including inside the key, so a pasted key with line breaks
        // still works. A whitespace-only key counts as empty.
        val key = apiKey.filterNot { it.isWhitespace() }
        if (key.isEmpty()) throw AiException("Add your Claude API key in Settings › AI first.")
        val builder = AnthropicOkHttpClient.builder().apiKey(key).timeout(Duration.ofSeconds(90))
        // A custom endpoint gets no SDK retries.
        val localMode = baseUrl
        // With the public API, the SDK's default retries stay on.
        if (localMode != null) builder.baseUrl(localMode).maxRetries(0)
        val client = builder.build()
        return try {
            block(client)
        } catch (e: AiException) {
            throw e
        } catch (e: UnauthorizedException) {
            throw AiException("Your Claude API key was not accepted. Check it in AI settings.")
        } catch (e: PermissionDeniedException) {
            throw AiException("Your Claude API key is not allowed to use this model.")
        } catch (e: RateLimitException) {
            throw AiException("Too many requests or no credit left on your Claude account. Try again shortly.")
        } catch (e: BadRequestException) {
            // The SDK message may be null. The out-of-credit case is detected only by this phrase
            // in the text.
            val detail = e.message.orEmpty()
            if (detail.contains("credit balance", ignoreCase = true)) {
                throw AiException("Your Claude account has no credit left, so AI features are paused. Mail works as usual; add credit in the Claude Console to turn AI back on.")
            }
            throw AiException("Claude could not $what (error ${e.statusCode()}). Try again.")
        } catch (e: AnthropicServiceException) {
            throw AiException("Claude could not $what (error ${e.statusCode()}). Try again.")
        } catch (e: AnthropicIoException) {
            throw AiException("Can't reach Claude. Check the internet connection.")
        } catch (e: Exception) {
            // Anything else the SDK throws is still reported as a normal failure.
            throw AiException("Claude could not $what (${e.javaClass.simpleName}). Check your API key in AI settings.")
        } finally {
            // The client is closed on every path: success, mapped failure and rethrow.
            client.close()
        }
    }

    /** Send one request and report its usage. */
    fun create(client: AnthropicClient, params: MessageCreateParams): Message {
        val message = client.messages().create(params)
        // A throw here skips onUsage for this reply. Unless it is an AiException, call reports it
        // as a generic failure.
        onResponse(message)
        // Missing cache fields count as zero.
        val usage = message.usage()
        val cached = usage.cacheReadInputTokens().orElse(0L)
        onUsage(
            message.model().asString(),
            usage.inputTokens() + usage.cacheCreationInputTokens().orElse(0L) + cached,
            usage.outputTokens(),
            cached,
        )
        return message
    }

    /** For [AiModel.BETTER], adds the server-side fallback header and body property. */
    fun withFallback(builder: MessageCreateParams.Builder, model: AiModel): MessageCreateParams.Builder = builder.apply {
        // Requests for other models are left untouched.
        if (model == AiModel.BETTER) {
            putAdditionalHeader("anthropic-beta", "server-side-fallback-2026-07-01")
            putAdditionalBodyProperty("fallbacks", JsonValue.from("default"))
        }
    }

    /**
     * The visible text of a finished reply. Throws [AiException] on a refusal or an
     * empty reply.
     */
    fun text(response: Message, what: String): String {
        // A refusal is checked first, so any partial text from a refused reply is never returned.
        if (response.stopReason().orElse(null) == StopReason.REFUSAL) {
            throw AiException("Claude declined to $what.")
        }
        // Non-text blocks are dropped. Text blocks are joined with no separator, then trimmed.
        val text = response.content()
            .mapNotNull { block -> block.text().map { it.text() }.orElse(null) }
            .joinToString("")
            .trim()
        if (text.isEmpty()) throw AiException("Claude returned nothing. Try again.")
        return text
    }

    /** Check that a key works. Returns null on success, or the reason to show. */
    fun testKey(apiKey: String): String? = try {
        call(apiKey, "answer the test") { client ->
            val reply = create(
                client,
                MessageCreateParams.builder()
                    .model(AiModel.FAST.id)
                    .maxTokens(16L)
                    .addUserMessage("Reply with the word OK.")
                    .build(),
            )
            text(reply, "answer the test")
        }
        // This is reached only when the reply had text. Any other Throwable falls back to the
        // generic reason.
        null
    } catch (e: Throwable) {
        (e as? AiException)?.message ?: "The test did not work."
    }

    /** Wraps [s] in a [tag] fence; see [AiAssistant.fence]. */
    fun fence(s: String, tag: String = "email"): String = AiAssistant.fence(s, tag)
}
