package com.elmetia.model;

/**
 * Response of topic/reply/answer/detail: the reply that holds the asked answer, with its answers
 * list (Reply.answers).
 */
public class AnswerList extends Reply {
}
